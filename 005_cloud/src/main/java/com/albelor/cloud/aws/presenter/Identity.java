/*
 * Models one cloud user account and its child accounts, kept in step with the server through
 * CloudEndpoint. Each setter fires a property-change event only when the value really changes.
 * update() reads this user from the server, checks that its parent link agrees, copies the fields
 * in and, for a top-level user, brings the child list in line with the server before updating each
 * child. The create, modify and delete calls change the server first, then mirror the server's
 * answer into the model.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudUser;
import com.albelor.ws.cloud.CloudUserType;
import com.albelor.ws.cloud.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Identity extends Element implements IIdentity{
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public AccessKey getAccessKey() {
		return key;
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
	public Category getCategory() {
		return category;
	}

	@Override
	public Identity getParent() {
		return parent;
	}

	@Override
	public String getHinemosUserId() {
		return hinemosUserId;
	}

	@Override
	public Date getRegDate() {
		return regDate;
	}

	@Override
	public Date getUpdateDate() {
		return updateDate;
	}

	@Override
	public String getRegUser() {
		return regUser;
	}

	@Override
	public String getUpdateUser() {
		return updateUser;
	}

	/**
	 * Null-aware change check: two nulls or equal values return without an event; anything else,
	 * including going from a value to null, is stored and fired with old and new values. The other
	 * setters below follow the same pattern.
	 */
	public void setName(String name) {
		if (this.name == null) {
			if (name == null)
				return;
		} else if (this.name.equals(name))
			return;
		String oldName = this.name;
		this.name = name;
		firePropertyChanged2(this, IIdentity.p2.name, oldName, this.name);
	}

	public void setId(String id) {
		if (this.id == null) {
			if (id == null)
				return;
		} else if (this.id.equals(id))
			return;
		String oldId = this.id;
		this.id = id;
		firePropertyChanged2(this, IIdentity.p2.id, oldId, this.id);
	}

	/**
	 * A fresh AccessKey built from the same strings skips the event only if AccessKey.equals
	 * compares contents.
	 */
	public void setAccessKey(AccessKey key) {
		if (this.key == null) {
			if (key == null)
				return;
		} else if (this.key.equals(key))
			return;
		AccessKey oldkey = this.key;
		this.key = key;
		firePropertyChanged2(this, IIdentity.p2.accessKey, oldkey, this.key);
	}
	
	public void setDescription(String description) {
		if (this.description == null) {
			if (description == null)
				return;
		} else if (this.description.equals(description))
			return;
		String oldDescription = this.description;
		this.description = description;
		firePropertyChanged2(this, IIdentity.p2.description, oldDescription, this.description);
	}
	
	public void setCategory(Category category) {
		if (this.category == null) {
			if (category == null)
				return;
		} else if (this.category.equals(category))
			return;
		Category oldCategory = this.category;
		this.category = category;
		firePropertyChanged2(this, IIdentity.p2.category, oldCategory, this.category);
	}

	public void setParent(Identity parent) {
		if (this.parent == null) {
			if (parent == null)
				return;
		} else if (this.parent.equals(parent))
			return;
		Identity oldParent = this.parent;
		this.parent = parent;
		firePropertyChanged2(this, IIdentity.p2.parent, oldParent, this.parent);
	}

	public void setHinemosUserId(String hinemosUserId) {
		if (this.hinemosUserId == null) {
			if (hinemosUserId == null)
				return;
		} else if (this.hinemosUserId.equals(hinemosUserId))
			return;
		String oldhinemosUserId = this.hinemosUserId;
		this.hinemosUserId = hinemosUserId;
		firePropertyChanged2(this, IIdentity.p2.hinemosUserId, oldhinemosUserId, this.hinemosUserId);
	}

	public void setRegDate(Date regDate) {
		if (this.regDate == null) {
			if (regDate == null)
				return;
		} else if (this.regDate.equals(regDate))
			return;
		Date oldRegDate = this.regDate;
		this.regDate = regDate;
		firePropertyChanged2(this, IIdentity.p2.regDate, oldRegDate, this.regDate);
	}

	public void setUpdateDate(Date updateDate) {
		if (this.updateDate == null) {
			if (updateDate == null)
				return;
		} else if (this.updateDate.equals(updateDate))
			return;
		Date oldUpdateDate = this.updateDate;
		this.updateDate = updateDate;
		firePropertyChanged2(this, IIdentity.p2.updateDate, oldUpdateDate, this.updateDate);
	}

	public void setRegUser(String regUser) {
		if (this.regUser == null) {
			if (regUser == null)
				return;
		} else if (this.regUser.equals(regUser))
			return;
		String oldRegUser = this.regUser;
		this.regUser = regUser;
		firePropertyChanged2(this, IIdentity.p2.regUser, oldRegUser, this.regUser);
	}

	public void setUpdateUser(String updateUser) {
		if (this.updateUser == null) {
			if (updateUser == null)
				return;
		} else if (this.updateUser.equals(updateUser))
			return;
		String oldUpdateUser = this.updateUser;
		this.updateUser = updateUser;
		firePropertyChanged2(this, IIdentity.p2.updateUser, oldUpdateUser, this.updateUser);
	}


	public CloudResourceManager getCloudResourceManager() {
		// Needs the category set first; update and the create, modify and delete calls all reach
		// their endpoint through this.
		return category.getCloudManager();
	}
	
	/**
	 * A child already present by equals is ignored and fires no event, so createIdentiry and its
	 * callers can both add the same child.
	 */
	public void addChildIdentity(Identity child) {
		if (!identities.contains(child)) {
			identities.add(child);
			fireElementAdded(IIdentity.p2.identities, child);
		}
	}
	
	/**
	 * Takes IIdentity so the result of a lookup by id can be passed straight in; a child not in
	 * the list is ignored without an event.
	 */
	public void removeChildIdentity(IIdentity child) {
		if (identities.contains(child)) {
			identities.remove(child);
			fireElementRemoved(IIdentity.p2.identities, child);
		}
	}

	@Override
	public void update() throws InvalidStateException {
		CloudEndpoint ce = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
		CloudUser cu = null;
		try {
			cu = ce.getCloudUser(getId());
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// The server's parent link must match the model: a top-level user must have no local
		// parent, and a child must have a local parent with the same id; otherwise update stops
		// before changing any field.
		if (cu.getParentCloudUserId() == null) {
			if (getParent() != null) {
				throw new CloudModelException();
			}
		} else {
			if (getParent() == null) {
				throw new CloudModelException();
			}
			if (!cu.getParentCloudUserId().equals(getParent().getId())) {
				throw new CloudModelException();
			}
		}
		setName(cu.getCloudUserName());
		setDescription(cu.getDescription());
		AccessKey key = new AccessKey();
		key.setAccessKey(cu.getAccessKey());
		key.setSecretKey(cu.getSecretKey());
		setAccessKey(key);
		setHinemosUserId(cu.getUserId());
		setRegDate(new Date(cu.getRegDate()));
		setRegUser(cu.getRegUser());
		setUpdateDate(new Date(cu.getUpdateDate()));
		setUpdateUser(cu.getUpdateUser());
		
		// Only a user whose server record has no parent lists its children here, so reconciliation
		// reaches one level below the top user; children do not fetch children of their own.
		if (cu.getParentCloudUserId() == null) {
			try {
				// Asks the server for the users whose parentCloudUserId equals this user's id.
				Filter f = new Filter();
				f.setName("parentCloudUserId");
				f.getValues().add(cu.getCloudUserId());
				List<CloudUser> users = ce.getCloudUsers(Arrays.asList(f));

				List<Identity>  identityList = new ArrayList<>(identities);
				List<Identity> newIdentityList = new ArrayList<>();
				Iterator<CloudUser> userIter = users.iterator();

				// Pairs server users with local children by id, removing each matched pair from
				// both working lists. What is left: local children missing on the server in
				// identityList, new server users in users. Example: local A,B and server B,C leave
				// identityList=[A] and users=[C], so A is removed, C is created, then B and C are
				// updated.
				while (userIter.hasNext()) {
					CloudUser childCu = userIter.next();
					Iterator<Identity> identityIter = identityList.iterator();
					while (identityIter.hasNext()) {
						Identity id = identityIter.next();
						if (childCu.getCloudUserId().equals(id.getId())) {
							newIdentityList.add(id);
							userIter.remove();
							identityIter.remove();
						}
					}
				}

				for (Identity id : identityList) {
					try {
						removeChildIdentity(id);
					} catch (Exception e) {
						throw new CloudModelException(e);
					}
				}
				for (CloudUser childCu : users) {
					try {
						// createIdentiry already adds the child to this node, so the following
						// addChildIdentity finds it present and fires nothing more.
						Identity child = createIdentiry(childCu, getCloudResourceManager(), getCategory(), this);
						addChildIdentity(child);
					} catch (Exception e) {
						throw new CloudModelException(e);
					}
				}
				// Each child's update checks that its server parent id matches this node and
				// refreshes its fields.
				for (Identity id : identities ) {
					id.update();
				}
			} catch (Exception e) {
				// A failure anywhere in reconciliation, including a CloudModelException from
				// inside, is wrapped once more and the remaining steps are skipped, so the child
				// list may be left partly reconciled.
				throw new CloudModelException(e);
			}
		}
		super.update();
	}
	
	@Override
	public void createChildIdentity(CreateIdentityRequest request) {
		CloudEndpoint ce = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
		// Builds the request from the caller's values, with type CHILD and this user as parent;
		// request.key must not be null.
		CloudUser cu = new CloudUser();
		cu.setCloudUserName(request.name);
		cu.setCloudUserId(request.id);
		cu.setDescription(request.description);
		cu.setAccessKey(request.key.getAccessKey());
		cu.setSecretKey(request.key.getSecretKey());
		cu.setCloudUserType(CloudUserType.CHILD);
		cu.setParentCloudUserId(getId());
		cu.setUserId(request.hinemosUserId);
		try {
			CloudUser newCu = ce.addCloudUser(cu);
			// The model is built from the user the server returns, not from the request, so values
			// the server fills in or changes are kept.
			Identity childId = createIdentiry(newCu, getCloudResourceManager(), category, this);
			addChildIdentity(childId);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	@Override
	public void modifyIdentity(ModifyIdentityRequest request) {
		CloudEndpoint ce = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
		// Only name, description, keys and user id are sent, under this user's own id; the model
		// fields are then refreshed from the server's reply.
		CloudUser cu = new CloudUser();
		cu.setCloudUserName(request.name);
		cu.setCloudUserId(getId());
		cu.setDescription(request.description);
		cu.setAccessKey(request.key.getAccessKey());
		cu.setSecretKey(request.key.getSecretKey());
		cu.setUserId(request.hinemosUserId);
		try {
			CloudUser updateCu = ce.modifyCloudUser(cu);
			setName(updateCu.getCloudUserName());
			setDescription(updateCu.getDescription());
			AccessKey key = new AccessKey();
			key.setAccessKey(updateCu.getAccessKey());
			key.setSecretKey(updateCu.getSecretKey());
			setAccessKey(key);
			setHinemosUserId(updateCu.getUserId());
			setRegDate(new Date(updateCu.getRegDate()));
			setRegUser(updateCu.getRegUser());
			setUpdateDate(new Date(updateCu.getUpdateDate()));
			setUpdateUser(updateCu.getUpdateUser());
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		
	}

	@Override
	public void deleteChildIdentity(String childId) {
		CloudEndpoint ce = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
		try {
			// The server removal comes first; the local child is removed only if the lookup
			// through the category's identity management finds one that is in this list.
			ce.removeCloudUser(childId);
			IIdentity child = getCategory().getIdentityManagement().getIdentity(childId);
			removeChildIdentity(child);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * Copies the server record's fields into a new Identity; with a non-null parent it links both
	 * ways, setting the parent and adding the new node to the parent's child list. Pass null for a
	 * top-level user.
	 */
	public static Identity createIdentiry(CloudUser cu, CloudResourceManager root, Category category, Identity parent) {
		Identity id = new Identity();
		id.setId(cu.getCloudUserId());
		id.setName(cu.getCloudUserName());
		id.setDescription(cu.getDescription());
		AccessKey key = new AccessKey();
		key.setAccessKey(cu.getAccessKey());
		key.setSecretKey(cu.getSecretKey());
		id.setAccessKey(key);
		id.setCategory(category);
		id.setHinemosUserId(cu.getUserId());
		id.setRegDate(new Date(cu.getRegDate()));
		id.setRegUser(cu.getRegUser());
		id.setUpdateDate(new Date(cu.getUpdateDate()));
		id.setUpdateUser(cu.getUpdateUser());
		if (parent != null) {
			id.setParent(parent);
			parent.addChildIdentity(id);
		}
		return id;
	}

	private String name;
	
	private String id;
	
	private AccessKey key;
	
	private Category category;
	
	/**
	 * Null for a top-level user; update requires it to match the server's parent id.
	 */
	private Identity parent;
	
	/**
	 * Direct children, changed within this class only through addChildIdentity and
	 * removeChildIdentity so that each change fires a list event.
	 */
	private List<Identity> identities = new ArrayList<>();
	
	private String description;
	
	private String hinemosUserId;
	
	private Date regDate;
	
	private String regUser;
	
	private Date updateDate;
	
	private String updateUser;
}
