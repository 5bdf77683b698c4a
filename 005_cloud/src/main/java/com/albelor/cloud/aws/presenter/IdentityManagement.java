package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudType;

import java.util.ArrayList;
import java.util.List;

/**
 * The identity tree: one category per cloud type of the manager, its top-level cloud users, and
 * their child users. The categories are read on first use.
 */
public class IdentityManagement extends Element implements IIdentityManagement {
	private CloudResourceManager cm;
	private List<Category> categories;

	public IdentityManagement(CloudResourceManager cm) {
		this.cm = cm;
	}

	@Override
	public synchronized Category[] getCategories() {
		if (categories == null) {
			List<Category> list = new ArrayList<>();
			try {
				for (CloudType type : cm.getEndpoint(CloudEndpoint.class).getAllCloudType()) {
					list.add(new Category(this, type));
				}
			} catch (Exception e) {
				throw new CloudModelException(e);
			}
			for (Category category : list) {
				category.update();
			}
			categories = list;
		}
		return categories.toArray(new Category[0]);
	}

	@Override
	public void update() throws CloudModelException {
		for (Category category : getCategories()) {
			category.update();
		}
		super.update();
	}

	/**
	 * Hands every identity to the verifier: each top-level identity, then its children.
	 */
	@Override
	public void each(Verifier verifier) {
		for (Category category : getCategories()) {
			for (Identity identity : category.getIdentities()) {
				verifier.velify(identity);
				for (Identity child : identity.getIdentities()) {
					verifier.velify(child);
				}
			}
		}
	}

	/**
	 * @return the identity of the cloud user id, or null when the tree has none
	 */
	@Override
	public IIdentity getIdentity(final String id) {
		final IIdentity[] found = new IIdentity[1];
		each(new Verifier() {
			@Override
			public void velify(IIdentity identity) {
				if (id.equals(identity.getId())) {
					found[0] = identity;
				}
			}
		});
		return found[0];
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return cm;
	}
}
