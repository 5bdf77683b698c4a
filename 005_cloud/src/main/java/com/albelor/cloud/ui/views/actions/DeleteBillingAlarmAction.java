/*
 * Deletes the billing alarm selected in the view. The confirmation shows the alarm id, and the
 * delete goes to the service the alarm itself returns, keyed by that id; a success message
 * follows.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.aws.presenter.IBillingAlarm;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DeleteBillingAlarmAction extends SingleSelectionActionEx {
	public static final String ID = "com.albelor.cloud.ui.views.actions.DeleteBillingAlarmAction";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	@Override
	public void invoke(IAction action) {
		IStructuredSelection selection = (IStructuredSelection) viewPart.getSite().getSelectionProvider().getSelection();
		// Assumes the first selected element is an IBillingAlarm; any other element fails at the
		// cast.
		IBillingAlarm billingAlarm = (IBillingAlarm) selection.getFirstElement();

		boolean ok = MessageDialog.openConfirm(null,
				Messages.getString("confirmed"),
				bundle_messages.getString("views.actions.delete_billing_alarm_confirm") + 
				"\n" + billingAlarm.getAlarmId());
		// Cancelling the confirmation returns without calling the service or showing a message.
		if (ok){
			billingAlarm.getBillingAlarmService().deleteBillingAlarm(billingAlarm.getAlarmId());
			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.delete_billing_alarm_result"));
		}
	}
}
