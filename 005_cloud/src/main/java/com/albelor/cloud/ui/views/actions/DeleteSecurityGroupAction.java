/*
 * Deletes the selected security group. The user confirms with the group id in view, then the
 * group's own network security root deletes it by that id and a success message is shown.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.aws.presenter.ISecurityGroup;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DeleteSecurityGroupAction extends SingleSelectionActionEx {
	public static final String ID = "com.albelor.cloud.ui.views.actions.DeleteSecurityGroup";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	@Override
	protected void invoke(IAction action) throws InvocationException {
		IStructuredSelection selection = (IStructuredSelection) viewPart.getSite().getSelectionProvider().getSelection();
		// Assumes the first selected element is an ISecurityGroup; any other element fails at the
		// cast.
		ISecurityGroup sg = (ISecurityGroup) selection.getFirstElement();
		boolean ok = MessageDialog.openConfirm(null,
				Messages.getString("confirmed"),
				bundle_messages.getString("views.actions.delete_security_group_confirm") +
				"\n" + sg.getSecurityGroupId());
		// Cancelling the confirmation skips both the delete and the success message.
		if (ok){
			sg.getNetworkSecurityRoot().deleteSecurityGroup(sg.getSecurityGroupId());
			MessageDialog.openInformation(null, Messages.getString("successful"),
					bundle_messages.getString("views.actions.delete_security_group_result"));
		}
	}
}
