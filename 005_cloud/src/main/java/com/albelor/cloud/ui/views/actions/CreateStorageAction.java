/*
 * Creates a storage volume from StoragesView2. invoke pre-fills the dialog model with the view's
 * active region and zone, when there are any. It attaches the resource provider and
 * CreateStorageBehavior, then opens the dialog. After confirmation it resolves the region named in
 * the output model through the IEC2Service folder and asks that region's storage root to create
 * the storage.
 */
package com.albelor.cloud.ui.views.actions;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.IRegion;
import com.albelor.cloud.aws.resources.CloudResourceProviderImpl;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.cloud.ui.dialogs.CreateStorageBehavior;
import com.albelor.cloud.ui.dialogs.CreateStorageDialog;
import com.albelor.cloud.ui.views.StoragesView2;
import com.albelor.util.Messages;
import com.albelor.ws.cloud.CloudEndpoint;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public class CreateStorageAction extends AbstractViewAction {
	public static final String ID = "com.albelor.cloud.ui.views.actions.CreateStorageAction";

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	/*
	 * (non-Javadoc)
	 * @see com.albelor.cloud.ui.views.actions.AbstractViewAction#invoke(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void invoke(IAction action) throws InvocationException {
		CreateStorageDialog dialog = new CreateStorageDialog(viewPart.getSite().getShell());
		// The cast assumes this action is only contributed to StoragesView2; any other view part
		// fails here with a ClassCastException.
		StoragesView2 view = (StoragesView2) viewPart;
		IRegion region = view.getActiveRegion();
		// With no active region, the dialog opens without preset input and the user supplies the
		// region.
		if(region != null) {
			CreateStorageDialog.Model m = new CreateStorageDialog.Model();
			m.region = region.getRegionName();
			// The zone is only preset when the view has one selected; otherwise the model keeps
			// its default.
			if(view.getActiveZone() != null){
				m.setAvailabilityZone(view.getActiveZone());
			}
			dialog.setInput(m);
		}
		CloudEndpoint cloudEndpoint = Activator.getEndpointManager().getEndpoint(CloudEndpoint.class);
		dialog.setCloudInfoProvider(new CloudResourceProviderImpl(cloudEndpoint));
		dialog.setBehavior(new CreateStorageBehavior());
		if (dialog.open() == IDialogConstants.OK_ID) {
			boolean ok = MessageDialog.openConfirm(null,
					Messages.getString("confirmed"),
					bundle_messages.getString("views.actions.create_storage_confirm"));
			// Declining the confirmation skips creation entirely.
			if (!ok){
				return;
			}

			// The target region comes from the output model, not from the view. For example, if
			// the view shows region A but the model names B, the storage is created under B.
			CreateStorageDialog.Model m = dialog.getOutput();
			IRegion r = Activator.getDefault().getCloudManager().getInventory().getFolder(IEC2Service.class).getRegion(m.region);
			r.getStorageRoot().createStorage(m);

			MessageDialog.openInformation(null, Messages.getString("successful"), 
					bundle_messages.getString("views.actions.create_storage_result"));
		}
	}
}
