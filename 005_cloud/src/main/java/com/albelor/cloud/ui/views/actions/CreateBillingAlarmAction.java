/*
 * Creates a billing alarm. invoke looks up the IBillingAlarmService folder in the cloud manager's
 * inventory and opens ChargeAlertDialog. The dialog gets cloud data through a resource provider
 * built on the CloudEndpoint. After the user confirms, the dialog's create request goes to the
 * service and a success message is shown.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IBillingAlarmService;
import com.albelor.cloud.aws.resources.CloudResourceProviderImpl;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.cloud.ui.dialogs.ChargeAlertDialog;
import com.albelor.util.Messages;
import com.albelor.ws.cloud.CloudEndpoint;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public class CreateBillingAlarmAction extends AbstractViewAction {
	public static final String ID = "com.albelor.cloud.ui.views.actions.CreateBillingAlarmAction";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	/*
	 * (non-Javadoc)
	 * @see com.albelor.cloud.ui.views.actions.AbstractViewAction#invoke(org.eclipse.jface.action.IAction)
	 */
	@Override
	protected void invoke(IAction action) throws InvocationException {
		// The service is looked up before the dialog opens, so the lookup also happens when the
		// user later cancels.
		IBillingAlarmService billingAlarmService = Activator.getDefault().getCloudManager().getInventory().getFolder(IBillingAlarmService.class); 

		ChargeAlertDialog dialog = new ChargeAlertDialog(viewPart.getSite().getShell());
		CloudEndpoint cloudEndpoint = Activator.getEndpointManager().getEndpoint(CloudEndpoint.class);
		// The dialog gets its cloud data through this provider, built on the endpoint registered
		// for CloudEndpoint.
		dialog.setCloudInfoProvider(new CloudResourceProviderImpl(cloudEndpoint));
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions.create_billing_alarm_confirm"));
			// Declining the confirmation leaves the service untouched.
			if (!ok){
				return;
			}

			billingAlarmService.createBillingAlarm(dialog.getCreateRequest());

			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.create_billing_alarm_result"));
		}
	}
}
