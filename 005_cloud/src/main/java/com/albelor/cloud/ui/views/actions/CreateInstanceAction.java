/*
 * Opens the instance dialog starting in the view's active region. After OK and a confirmation, it
 * creates the instance in the region chosen in the dialog. The dialog gets its lists of cloud
 * resources from a provider over the cloud endpoint, and the shared storage behaviour fills its
 * region combo. The dialog's output model decides whether the instance is built from the chosen
 * template with its job arguments or from the model alone. Cancelling either dialog does nothing.
 * The success message appears only after createInstance returns, because an exception skips it and
 * goes to the base class's error dialog.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.IInstanceRoot;
import com.albelor.cloud.aws.presenter.IRegion;
import com.albelor.cloud.aws.resources.CloudResourceProviderImpl;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.cloud.ui.dialogs.CreateInstanceDialog;
import com.albelor.cloud.ui.dialogs.CreateStorageBehavior;
import com.albelor.cloud.ui.views.TableViewBase;
import com.albelor.util.Messages;
import com.albelor.ws.cloud.CloudEndpoint;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Combo;

/**
 * Creates an instance from the instance dialog after a confirmation, from the AMI or from the
 * template chosen there.
 */
public class CreateInstanceAction extends AbstractViewAction {
	public static final String ID = "com.albelor.cloud.ui.views.actions.CreateInstanceAction";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	@Override
	protected void invoke(IAction action) throws InvocationException {
		CreateInstanceDialog dialog = new CreateInstanceDialog(viewPart.getSite().getShell());
		// The dialog starts in the region selected in the scope view, or in the first region.
		final IRegion region = ((TableViewBase) viewPart).getActiveRegion();
		CloudEndpoint cloudEndpoint = Activator.getEndpointManager().getEndpoint(CloudEndpoint.class);
		dialog.setCloudInfoProvider(new CloudResourceProviderImpl(cloudEndpoint));
		dialog.setBehavior(new CreateInstanceDialog.DialogBehavior() {
			@Override
			public void setupRegion(Combo cmbRegion) {
				// With no active region, null is passed as the region name.
				CreateStorageBehavior.setupRegion(cmbRegion, region != null ? region.getRegionName() : null);
			}
		});
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions.create_instance_confirm"));
			if (!ok){
				return;
			}

			CreateInstanceDialog.Model m = dialog.getOutput();
			// The region is looked up by the name the user left in the dialog, which may differ
			// from the view's active region.
			IInstanceRoot instanceRoot = Activator.getDefault().getCloudManager().getInventory().getFolder(IEC2Service.class).getRegion(m.regionName).getInstanceRoot();
			// When a template is used, the template id and the job arguments from the model are
			// passed along with the model itself.
			if (m.isTemplateUsed) {
				instanceRoot.createInstance(m, m.templateId, m.arguments);
			} else {
				instanceRoot.createInstance(m);
			}

			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.create_instance_result"));
		}
	}
}
