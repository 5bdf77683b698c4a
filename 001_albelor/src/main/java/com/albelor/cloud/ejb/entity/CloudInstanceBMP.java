/*
 * Gives the cloud instance entity bean-managed persistence on top of CloudInstanceBean. Each
 * overriding setter calls the superclass setter and then sets a dirty flag. The lifecycle
 * callbacks delegate create, find, load, store and remove to one CloudInstanceDAO shared by all
 * instances and created lazily in getDao. ejbLoad clears the flag after reading, and ejbStore
 * writes only while the flag is set, so unchanged beans cause no write. The stored EntityContext
 * provides the primary key that load and remove pass to the DAO.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudInstanceDAO;
import com.albelor.cloud.dao.CloudInstanceDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class CloudInstanceBMP extends CloudInstanceBean implements EntityBean {
	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getInstanceId()
	 */
	@Override
	public String getInstanceId() {
		return super.getInstanceId();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setInstanceId(java.lang.String)
	 */
	@Override
	public void setInstanceId(String instanceId) {
			// Marks the bean dirty after delegating, so the next ejbStore writes it; every other
			// overriding setter below follows the same two steps.
			super.setInstanceId(instanceId);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getInstanceName()
	 */
	@Override
	public String getInstanceName() {
		return super.getInstanceName();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setInstanceName(java.lang.String)
	 */
	@Override
	public void setInstanceName(String instanceName) {
			super.setInstanceName(instanceName);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getCloudAccountId()
	 */
	@Override
	public String getCloudAccountId() {
		return super.getCloudAccountId();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setCloudAccountId(java.lang.String)
	 */
	@Override
	public void setCloudAccountId(String cloudAccountId) {
			super.setCloudAccountId(cloudAccountId);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getFacilityId()
	 */
	@Override
	public String getFacilityId() {
		return super.getFacilityId();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setFacilityId(java.lang.String)
	 */
	@Override
	public void setFacilityId(String facilityId) {
			super.setFacilityId(facilityId);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getRegion()
	 */
	@Override
	public String getRegion() {
		return super.getRegion();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setRegion(java.lang.String)
	 */
	@Override
	public void setRegion(String region) {
			super.setRegion(region);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getAvailabilityZone()
	 */
	@Override
	public String getAvailabilityZone() {
		return super.getAvailabilityZone();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setAvailabilityZone(java.lang.String)
	 */
	@Override
	public void setAvailabilityZone(String availabilityZone) {
			super.setAvailabilityZone(availabilityZone);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getCloudId()
	 */
	@Override
	public String getCloudId() {
		return super.getCloudId();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setCloudId(java.lang.String)
	 */
	@Override
	public void setCloudId(String cloudId) {
			super.setCloudId(cloudId);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getCloudUserId()
	 */
	@Override
	public String getCloudUserId() {
		return super.getCloudUserId();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setCloudUserId(java.lang.String)
	 */
	@Override
	public void setCloudUserId(String cloudUserId) {
			super.setCloudUserId(cloudUserId);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getRegistStatus()
	 */
	@Override
	public short getRegistStatus() {
		return super.getRegistStatus();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setRegistStatus(short)
	 */
	@Override
	public void setRegistStatus(short registStatus) {
			super.setRegistStatus(registStatus);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getTemplateId()
	 */
	@Override
	public String getTemplateId() {
		return super.getTemplateId();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setTemplateId(java.lang.String)
	 */
	@Override
	public void setTemplateId(String templateId) {
			super.setTemplateId(templateId);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getRegDate()
	 */
	@Override
	public Date getRegDate() {
		return super.getRegDate();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setRegDate(java.util.Date)
	 */
	@Override
	public void setRegDate(Date regDate) {
			super.setRegDate(regDate);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getUpdateDate()
	 */
	@Override
	public Date getUpdateDate() {
		return super.getUpdateDate();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setUpdateDate(java.util.Date)
	 */
	@Override
	public void setUpdateDate(Date updateDate) {
			super.setUpdateDate(updateDate);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getRegUser()
	 */
	@Override
	public String getRegUser() {
		return super.getRegUser();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setRegUser(java.lang.String)
	 */
	@Override
	public void setRegUser(String regUser) {
			super.setRegUser(regUser);
			this.makeDirty();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#getUpdateUser()
	 */
	@Override
	public String getUpdateUser() {
		return super.getUpdateUser();
	}

	/* (non-Javadoc)
	 * @see com.albelor.cloud.ejb.entity.CloudInstanceBean#setUpdateUser(java.lang.String)
	 */
	@Override
	public void setUpdateUser(String updateUser) {
			super.setUpdateUser(updateUser);
			this.makeDirty();
	}

	/**
	 * True after any overriding setter has run since the last makeClean; ejbStore uses it to
	 * decide whether to call the DAO.
	 */
	public boolean isModified() {
			return this.dirty;
	}

	protected void makeDirty() {
			this.dirty = true;
	}

	protected void makeClean() {
			this.dirty = false;
	}

	/**
	 * Per-instance flag that starts false; it is set by each overriding setter and cleared by
	 * ejbLoad and by a successful ejbStore.
	 */
	private boolean dirty = false;

	/**
	 * Builds a new CloudInstanceData from the current getter values, so later changes to the bean
	 * do not alter the returned holder's field assignments. A RuntimeException is rethrown wrapped
	 * in EJBException, the container's system-exception type.
	 */
	public CloudInstanceData getData() {
		CloudInstanceData dataHolder = null;
		try	{
			dataHolder = new CloudInstanceData();
			dataHolder.setInstanceId(this.getInstanceId());
			dataHolder.setInstanceName(this.getInstanceName());
			dataHolder.setCloudAccountId(this.getCloudAccountId());
			dataHolder.setFacilityId(this.getFacilityId());
			dataHolder.setRegion(this.getRegion());
			dataHolder.setAvailabilityZone(this.getAvailabilityZone());
			dataHolder.setCloudId(this.getCloudId());
			dataHolder.setCloudUserId(this.getCloudUserId());
			dataHolder.setRegistStatus(this.getRegistStatus());
			dataHolder.setTemplateId(this.getTemplateId());
			dataHolder.setRegDate(this.getRegDate());
			dataHolder.setUpdateDate(this.getUpdateDate());
			dataHolder.setRegUser(this.getRegUser());
			dataHolder.setUpdateUser(this.getUpdateUser());
			return dataHolder;
		} catch (RuntimeException e) {
			throw new EJBException(e);
		}

	}

	@Override
	public CloudInstancePK ejbCreate(CloudInstanceData detail)
						throws CreateException {
			// Runs the superclass create step before the DAO insert, so the DAO receives this bean
			// in the state that step leaves. The key the DAO returns becomes the identity the
			// container assigns to the new entity.
			super.ejbCreate(detail);
			return this.getDao().create(this);
	}

	@Override
	public Collection ejbFindAll()
						throws FinderException {
			return this.getDao().findAll();
	}

	@Override
	public CloudInstancePK ejbFindByPrimaryKey(CloudInstancePK pk)
						throws FinderException {
			// In bean-managed persistence the finder returns only the key; the container then
			// loads the state through ejbLoad.
			return this.getDao().findByPrimaryKey(pk);
	}

	@Override
	public Collection ejbFindByFilter(Filter[] filters)
	throws FinderException {
		// Passes the filter array to the DAO unchanged; the DAO's treatment of null or empty
		// filters decides the result.
		return this.getDao().findByFilter(filters);
	}

	public void ejbLoad() {
		// Reads state for the key held by the entity context, which must already have been set by
		// setEntityContext. Clearing the flag afterwards means any setter calls made while loading
		// do not trigger a write on the next ejbStore.
		this.getDao().load((CloudInstancePK) this.ctx.getPrimaryKey(), this);
		this.makeClean();
	}

	public void ejbStore() {
			// Skips the DAO entirely when nothing changed; the flag is cleared only after store
			// returns, so if store throws, the bean stays dirty.
			if (this.isModified()) {
					this.getDao().store(this);
					this.makeClean();
			}
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	/**
	 * Holds the container-supplied context between setEntityContext and unsetEntityContext;
	 * ejbLoad and ejbRemove read the primary key from it.
	 */
	private EntityContext ctx = null;

	@Override
	public void setEntityContext(EntityContext ctx)
			throws EJBException, RemoteException {
		// Calls the superclass first so its own context handling runs, then keeps a local
		// reference for the persistence callbacks.
		super.setEntityContext(ctx);
		this.ctx = ctx;
	}

	@Override
	public void unsetEntityContext()
			throws EJBException, RemoteException {
		super.unsetEntityContext();
		this.ctx = null;
	}

	public void ejbRemove()
			throws RemoveException {
			// Deletes by the context's primary key rather than by a field value, so the row
			// removed is the one this entity identity refers to.
			this.getDao().remove((CloudInstancePK) this.ctx.getPrimaryKey());
	}

	/**
	 * One DAO shared by every bean instance in the class loader, created on first use.
	 */
	private static CloudInstanceDAO dao = null;

	/**
	 * Synchronized so concurrent first calls cannot create and initialise two DAOs; init runs
	 * once, before the instance is returned, and after that the cached instance is returned
	 * without reinitialising.
	 */
	protected static synchronized CloudInstanceDAO getDao() {
		if (dao != null) {
			return dao;
		}
		dao = new CloudInstanceDAOImpl();
		dao.init();
		return dao;
	}


}
