package com.albelor.cloud.ui.views.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A view action on exactly one selected element: enabled only while one is selected and
 * canEnabled accepts it.
 */
public abstract class SingleSelectionActionEx extends AbstractViewAction {

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		action.setEnabled(selection instanceof IStructuredSelection
				&& ((IStructuredSelection) selection).size() == 1
				&& canEnabled((IStructuredSelection) selection));
	}

	protected boolean canEnabled(IStructuredSelection selection) {
		return true;
	}
}
