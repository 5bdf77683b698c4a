/*
 * View action delegate that keeps its view from init; run reads the view site's current selection
 * and uses nothing from it.
 */
package com.albelor.cloud.ui.views.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class FilterInstance implements IViewActionDelegate {
	public static final String ID = "com.albelor.cloud.ui.views.actions.FilterInstance";

	private IViewPart viewPart;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	@Override
	public void init(IViewPart view) {
		// Must run before run(), which dereferences this field and would otherwise throw
		// NullPointerException.
		this.viewPart = view;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		// The result is discarded, so the only effect is the call on the site's selection
		// provider.
		viewPart.getSite().getSelectionProvider().getSelection();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
