/*
 * Takes the single selected instance, lets the detach dialog choose some of its storages, shows
 * their ids in a confirmation, and on OK detaches exactly those storages through the instance.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.aws.presenter.IInstance;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.cloud.ui.dialogs.DetachInstanceDialog;
import com.albelor.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Detaches storages from the selected instance. First a dialog picks them among the instance's
 * storages, then a confirmation shows their ids.
 */
public class DetachStorageAction extends SingleSelectionActionEx {
	public static final String ID = "com.albelor.cloud.ui.views.actions.DetachStorageAction";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	@Override
	protected void invoke(IAction action) throws InvocationException {
		IStructuredSelection selection = (IStructuredSelection) viewPart.getSite().getSelectionProvider().getSelection();
		// SingleSelectionActionEx enables this action only when one element is selected, so the
		// first element is the selection. The cast expects the view to list instances.
		IInstance instance = (IInstance) selection.getFirstElement();

		DetachInstanceDialog dialog = new DetachInstanceDialog(viewPart.getSite().getShell(), instance);
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions.detach_storage_confirm") +
					"\n" + dialog.getVolumes());
			if (!ok){
				return;
			}

			// The same list shown in the confirmation is passed on for detaching.
			instance.detachStorages(dialog.getVolumes());

			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.detach_storage_result"));
		}
	}
}
