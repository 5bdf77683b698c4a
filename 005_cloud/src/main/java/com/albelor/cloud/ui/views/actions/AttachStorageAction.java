/*
 * Attaches storage to the instance selected in the view. invoke reads the first selected element
 * as an IInstance and opens AttachInstanceDialog for it. It then asks for confirmation showing the
 * chosen storage id, calls attachStorage with that id and the device name, and reports success.
 * The action is disabled for instances whose registration state is deleted.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.aws.presenter.IInstance;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.cloud.ui.dialogs.AttachInstanceDialog;
import com.albelor.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class AttachStorageAction extends SingleSelectionActionEx {
	public static final String ID = "com.albelor.cloud.ui.views.actions.AttachInstance";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	@Override
	protected void invoke(IAction action) throws InvocationException {
		// Assumes a structured selection whose first element is an IInstance; any other element
		// fails at the cast.
		IStructuredSelection selection = (IStructuredSelection) viewPart.getSite().getSelectionProvider().getSelection();
		IInstance instance = (IInstance) selection.getFirstElement();

		AttachInstanceDialog dialog = new AttachInstanceDialog(viewPart.getSite().getShell(), instance);
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions.attach_storage_confirm") +
					"\n" + dialog.getStorageId());
			// Declining the confirmation returns without attaching anything.
			if (!ok){
				return;
			}

			instance.attachStorage(dialog.getStorageId(), dialog.getDeviceName());

			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.attach_storage_result"));
		}
	}

	@Override
	protected boolean canEnabled(IStructuredSelection selection) {
		// Reads the site's current selection instead of the selection argument; both are expected
		// to come from the same view.
		IStructuredSelection ss = (IStructuredSelection) viewPart.getSite().getSelectionProvider().getSelection();
		IInstance instance = (IInstance) ss.getFirstElement();
		if (instance.getRegistState() == IInstance.RegistStateType.deleted) {
			return false;
		}

		return true;
	}
}
