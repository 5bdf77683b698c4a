/*
 * Action delegate bound to a view through init. run opens an empty dialog; on OK it asks for
 * confirmation and then shows an information message, both using the bundle key "views.actions.".
 * Apart from these dialogs, run changes no state. selectionChanged ignores selection changes, so
 * nothing here updates enablement.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class FilterInstanceBackup implements IViewActionDelegate {
	public static final String ID = "com.albelor.cloud.ui.views.actions.FilterInstanceBackup";

	private IViewPart viewPart;
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	@Override
	public void init(IViewPart view) {
		// Stores the view whose shell parents the dialog; run depends on it being set first.
		this.viewPart = view;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		// Dialog is abstract in JFace, hence the empty anonymous subclass; it shows only the
		// default OK and Cancel buttons.
		Dialog dialog = new Dialog(viewPart.getSite().getShell()){};
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions."));
			// Declining the confirmation returns before any further message.
			if (!ok){
				return;
			}
			// Exceptions from the message lookup or the information dialog end up in an error
			// dialog showing the exception's message.
			try{
				MessageDialog.openInformation(null, Messages.getString("successful"), 
						bundle_messages.getString("views.actions."));
			} catch (Exception e) {
				MessageDialog.openError(null, Messages.getString("failed"), e.getMessage());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
