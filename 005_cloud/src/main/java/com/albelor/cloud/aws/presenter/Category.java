/*
 * Models one cloud type and its top-level cloud users as Identity elements. update pulls all cloud
 * users from the manager and keeps those of this cloud id that have no parent. It reconciles the
 * list, firing added and removed events on the identities property, then refreshes each identity.
 * createChildIdentity and deleteChildIdentity change the manager first and the local list only
 * after that call returns.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudType;
import com.albelor.ws.cloud.CloudUser;
import com.albelor.ws.cloud.CloudUserType;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud type of the manager (e.g. AWS) with its top-level cloud users.
 */
public class Category extends Element implements ICategory {
	private IdentityManagement identityManagement;
	private String id;
	private String name;
	private String description;
	private List<Identity> identities = new ArrayList<>();

	public Category(IdentityManagement identityManagement, CloudType type) {
		this.identityManagement = identityManagement;
		this.id = type.getCloudId();
		this.name = type.getCloudName();
		this.description = type.getDescription();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Identity[] getIdentities() {
		return identities.toArray(new Identity[0]);
	}

	@Override
	public IdentityManagement getIdentityManagement() {
		return identityManagement;
	}

	public CloudResourceManager getCloudManager() {
		return identityManagement.getCloudResourceManager();
	}

	/**
	 * Reconciles the top-level identities with the manager's cloud users of this cloud type that
	 * have no parent: new ones are added, gone ones removed, each with an event; then every
	 * identity updates itself and its children.
	 */
	@Override
	public void update() throws CloudModelException {
		List<CloudUser> users;
		try {
			users = getCloudManager().getEndpoint(CloudEndpoint.class).getAllCloudUser();
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// Starts with every known identity; each match found below is struck out, so what remains
		// is gone from the manager. Example: with A and B known and the manager reporting B and C,
		// C is added and A is removed.
		List<Identity> gone = new ArrayList<>(identities);
		for (CloudUser cu : users) {
			// Child users and users of other cloud types are skipped here.
			if (cu.getParentCloudUserId() != null || !id.equals(cu.getCloudId())) {
				continue;
			}
			Identity identity = find(gone, cu.getCloudUserId());
			if (identity != null) {
				gone.remove(identity);
			} else {
				identity = Identity.createIdentiry(cu, getCloudManager(), this, null);
				identities.add(identity);
				fireElementAdded(ICategory.p2.identities, identity);
			}
		}
		for (Identity identity : gone) {
			identities.remove(identity);
			fireElementRemoved(ICategory.p2.identities, identity);
		}
		// Iterates over an array copy, so changes to the list while an identity updates do not
		// disturb the loop; the UpdateEvent of super.update follows all of them.
		for (Identity identity : getIdentities()) {
			identity.update();
		}
		super.update();
	}

	/**
	 * Registers a top-level cloud user of this cloud type.
	 */
	@Override
	public void createChildIdentity(CreateIdentityRequest request) {
		CloudUser cu = new CloudUser();
		cu.setCloudUserName(request.name);
		cu.setCloudUserId(request.id);
		cu.setDescription(request.description);
		// request.key must be set, else a NullPointerException is thrown before any manager call.
		cu.setAccessKey(request.key.getAccessKey());
		cu.setSecretKey(request.key.getSecretKey());
		cu.setCloudUserType(CloudUserType.PARENT);
		cu.setUserId(request.hinemosUserId);
		try {
			// The identity is built from the user the manager returns, and the add event fires
			// only after that call succeeds.
			Identity identity = Identity.createIdentiry(getCloudManager().getEndpoint(CloudEndpoint.class).addCloudUser(cu),
					getCloudManager(), this, null);
			identities.add(identity);
			fireElementAdded(ICategory.p2.identities, identity);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * Removes the top-level cloud user of this name from the manager.
	 */
	@Override
	public void deleteChildIdentity(String identityName) {
		// Only the first identity of that name is removed; with no match nothing happens and no
		// exception is thrown.
		for (Identity identity : getIdentities()) {
			if (identityName.equals(identity.getName())) {
				try {
					getCloudManager().getEndpoint(CloudEndpoint.class).removeCloudUser(identity.getId());
				} catch (Exception e) {
					throw new CloudModelException(e);
				}
				identities.remove(identity);
				fireElementRemoved(ICategory.p2.identities, identity);
				return;
			}
		}
	}

	private static Identity find(List<Identity> identities, String id) {
		for (Identity identity : identities) {
			if (id.equals(identity.getId())) {
				return identity;
			}
		}
		return null;
	}
}
