/*
 * A workbench window action that, when run, opens the instances view and gives it focus. init must
 * store the window before run, because its shell parents the error dialog. Selection changes and
 * disposal need no work.
 */
package com.albelor.cloud.ui.etc.actions;

import com.albelor.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

public class ShowInstancesViewAction implements IWorkbenchWindowActionDelegate {

	/**
	 * Holds this class's fully qualified name.
	 */
	public static final String Id = "com.albelor.cloud.ui.etc.actions.ShowInstancesViewAction";

	
	private IWorkbenchWindow window;
	
	public ShowInstancesViewAction() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void run(IAction action) {		
		// The page is taken from the workbench's active window, not necessarily the window passed
		// to init. If no window is active, this chain has no page to open the view in.
		IWorkbenchPage page = window.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			// The id must match the registered view id. A PartInitException is shown to the user
			// in an error dialog.
			IViewPart view = page.showView("com.albelor.cloud.ui.views.InstancesView");
			view.setFocus();			
		} catch (PartInitException e) {
			MessageDialog.openError(window.getShell(), Messages.getString("failed"), e.getMessage());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {
		
	}
}
