/*
 * Opens the template dialog and, after OK and a confirmation, passes the dialog's output to the
 * inventory's template-management folder to create the template, then reports success. The
 * dialog's resource lists come through a provider over the cloud endpoint.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.ITemplateManagement;
import com.albelor.cloud.aws.resources.CloudResourceProviderImpl;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.cloud.ui.dialogs.CreateStorageBehavior;
import com.albelor.cloud.ui.dialogs.CreateTemplateDialog;
import com.albelor.util.Messages;
import com.albelor.ws.cloud.CloudEndpoint;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Combo;

/**
 * Creates a template from the template dialog after a confirmation. The job combos stay empty: the
 * client has no list of the jobs.
 */
public class CreateTemplateAction extends AbstractViewAction {
	public static final String ID = "com.albelor.cloud.ui.views.actions.CreateTemplateAction";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	@Override
	protected void invoke(IAction action) throws InvocationException {
		CreateTemplateDialog dialog = new CreateTemplateDialog(viewPart.getSite().getShell());
		CloudEndpoint cloudEndpoint = Activator.getEndpointManager().getEndpoint(CloudEndpoint.class);
		dialog.setCloudInfoProvider(new CloudResourceProviderImpl(cloudEndpoint));
		dialog.setBehavior(new CreateTemplateDialog.DialogBehavior() {
			@Override
			public void setupRegion(Combo region) {
				// Unlike the instance action, no region name is passed, because this action does
				// not read a region from the view.
				CreateStorageBehavior.setupRegion(region, null);
			}
		});
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions.create_template_confirm"));
			// Declining the confirmation discards the dialog's output without creating anything.
			if (!ok){
				return;
			}

			// An exception from createTemplate reaches AbstractViewAction.run, which shows it
			// instead of the success message.
			Activator.getDefault().getCloudManager().getInventory().getFolder(ITemplateManagement.class).createTemplate(dialog.getOutput());

			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.create_template_result"));
		}
	}
}
