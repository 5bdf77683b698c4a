package com.albelor.cloud.aws.presenter;

import com.albelor.cloud.commons.util.MessageManager;

/**
 * The presenter's model of one account of the manager: its identity tree, the scope tree, and the
 * inventory of the cloud user whose manager user is the account. Every element reaches the
 * manager through getEndpoint.
 */
public class CloudResourceManager extends Element implements ICloudResourceManager {
	private IEndpointManager endpointManager;
	private IdentityManagement identityManagement;
	private HinemosService hinemosService;
	private Inventory inventory;

	public CloudResourceManager(IEndpointManager endpointManager) {
		this.endpointManager = endpointManager;
	}

	public <T> T getEndpoint(Class<T> type) {
		return endpointManager.getEndpoint(type);
	}

	@Override
	public String getAccountName() {
		return endpointManager.getAccountName();
	}

	@Override
	public synchronized IdentityManagement getIdentityManagement() {
		if (identityManagement == null) {
			identityManagement = new IdentityManagement(this);
		}
		return identityManagement;
	}

	@Override
	public synchronized HinemosService getHinemosService() {
		if (hinemosService == null) {
			hinemosService = new HinemosService(this);
		}
		return hinemosService;
	}

	/**
	 * Made on first use, for the identity whose manager user is the account.
	 * @throws NotFoundCloudUserException when no cloud user belongs to the account
	 */
	@Override
	public synchronized Inventory getInventory() throws NotFoundCloudUserException {
		if (inventory == null) {
			final Identity[] credential = new Identity[1];
			getIdentityManagement().each(new IIdentityManagement.Verifier() {
				@Override
				public void velify(IIdentity identity) {
					if (credential[0] == null && getAccountName().equals(identity.getHinemosUserId())) {
						credential[0] = (Identity) identity;
					}
				}
			});
			if (credential[0] == null) {
				throw new NotFoundCloudUserException(MessageManager.getInstance("messages").getString("model.warning.not_found_cloud_user") + " " + getAccountName());
			}
			inventory = new Inventory(this, credential[0]);
		}
		return inventory;
	}
}
