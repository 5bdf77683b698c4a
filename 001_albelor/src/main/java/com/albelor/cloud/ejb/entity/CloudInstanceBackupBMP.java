/*
 * Holds one backup record in memory and persists it through a shared DAO, writing to the database
 * only when a field has changed. Each overridden setter delegates to the parent and then raises a
 * dirty flag. The container calls ejbLoad to read the row and clear the flag, and calls ejbStore,
 * which writes and clears the flag only if it is set. The entity context is saved in
 * setEntityContext, and ejbLoad and ejbRemove read the primary key from it. Every instance uses
 * one lazily created DAO.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudInstanceBackupDAO;
import com.albelor.cloud.dao.CloudInstanceBackupDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class CloudInstanceBackupBMP
extends CloudInstanceBackupBean
implements EntityBean
{
	@Override
	public String getImageId()
	{
		return super.getImageId();
	}
	/**
	 * Every setter override here follows this pattern: write through to the parent, then mark
	 * dirty. The flag is raised even when the new value equals the old one, because nothing
	 * compares them.
	 */
	@Override
	public void setImageId(String imageId)
	{
		super.setImageId(imageId);
		makeDirty();
	}
	@Override
	public String getImageName()
	{
		return super.getImageName();
	}
	@Override
	public void setImageName(String imageName)
	{
		super.setImageName(imageName);
		makeDirty();
	}
	@Override
	public String getCloudId()
	{
		return super.getCloudId();
	}
	@Override
	public void setCloudId(String cloudId)
	{
		super.setCloudId(cloudId);
		makeDirty();
	}
	@Override
	public String getCloudAccountId()
	{
		return super.getCloudAccountId();
	}
	@Override
	public void setCloudAccountId(String cloudAccountId)
	{
		super.setCloudAccountId(cloudAccountId);
		makeDirty();
	}
	@Override
	public String getCloudUserId()
	{
		return super.getCloudUserId();
	}
	@Override
	public void setCloudUserId(String cloudUserId)
	{
		super.setCloudUserId(cloudUserId);
		makeDirty();
	}
	@Override
	public String getFacilityId()
	{
		return super.getFacilityId();
	}
	@Override
	public void setFacilityId(String facilityId)
	{
		super.setFacilityId(facilityId);
		makeDirty();
	}
	@Override
	public String getFacilityName()
	{
		return super.getFacilityName();
	}
	@Override
	public void setFacilityName(String facilityName)
	{
		super.setFacilityName(facilityName);
		makeDirty();
	}
	@Override
	public String getInstanceId()
	{
		return super.getInstanceId();
	}
	@Override
	public void setInstanceId(String instanceId)
	{
		super.setInstanceId(instanceId);
		makeDirty();
	}
	@Override
	public String getInstanceName()
	{
		return super.getInstanceName();
	}
	@Override
	public void setInstanceName(String instanceName)
	{
		super.setInstanceName(instanceName);
		makeDirty();
	}
	@Override
	public String getDescription()
	{
		return super.getDescription();
	}
	@Override
	public void setDescription(String description)
	{
		super.setDescription(description);
		makeDirty();
	}
	@Override
	public String getRegion()
	{
		return super.getRegion();
	}
	@Override
	public void setRegion(String region)
	{
		super.setRegion(region);
		makeDirty();
	}
	@Override
	public String getAvailabilityZone()
	{
		return super.getAvailabilityZone();
	}
	@Override
	public void setAvailabilityZone(String availabilityZone)
	{
		super.setAvailabilityZone(availabilityZone);
		makeDirty();
	}
	@Override
	public String getNodeName()
	{
		return super.getNodeName();
	}
	@Override
	public void setNodeName(String nodeName)
	{
		super.setNodeName(nodeName);
		makeDirty();
	}
	@Override
	public String getKeyName()
	{
		return super.getKeyName();
	}
	@Override
	public void setKeyName(String keyName)
	{
		super.setKeyName(keyName);
		makeDirty();
	}
	@Override
	public Short getRestoreStatus()
	{
		return super.getRestoreStatus();
	}
	@Override
	public void setRestoreStatus(Short restoreStatus)
	{
		super.setRestoreStatus(restoreStatus);
		makeDirty();
	}
	@Override
	public Date getRegDate()
	{
		return super.getRegDate();
	}
	@Override
	public void setRegDate(Date regDate)
	{
		super.setRegDate(regDate);
		makeDirty();
	}
	@Override
	public String getRegUser()
	{
		return super.getRegUser();
	}
	@Override
	public void setRegUser(String regUser)
	{
		super.setRegUser(regUser);
		makeDirty();
	}

	/**
	 * Tells whether any setter has run since the last load or store; ejbStore uses it to decide
	 * whether to write.
	 */
	public boolean isModified()
	{
		return this.dirty;
	}

	protected void makeDirty()
	{
		this.dirty = true;
	}

	protected void makeClean()
	{
		this.dirty = false;
	}

	/**
	 * Starts false, and ejbCreate fills values through the parent rather than these setters, so a
	 * newly created bean is not dirty until a setter runs.
	 */
	private boolean dirty = false;

	/**
	 * Builds a separate data object by reading every field through the getters, so later changes
	 * to the bean do not show in the result.
	 */
	public CloudInstanceBackupData getData()
	{
		CloudInstanceBackupData dataHolder = null;

		try
		{
			dataHolder = new CloudInstanceBackupData();
			dataHolder.setImageId(getImageId());
			dataHolder.setImageName(getImageName());
			dataHolder.setCloudId(getCloudId());
			dataHolder.setCloudAccountId(getCloudAccountId());
			dataHolder.setCloudUserId(getCloudUserId());
			dataHolder.setFacilityId(getFacilityId());
			dataHolder.setFacilityName(getFacilityName());
			dataHolder.setInstanceId(getInstanceId());
			dataHolder.setInstanceName(getInstanceName());
			dataHolder.setDescription(getDescription());
			dataHolder.setRegion(getRegion());
			dataHolder.setAvailabilityZone(getAvailabilityZone());
			dataHolder.setNodeName(getNodeName());
			dataHolder.setKeyName(getKeyName());
			dataHolder.setRestoreStatus(getRestoreStatus());
			dataHolder.setRegDate(getRegDate());
			dataHolder.setRegUser(getRegUser());
		}
		catch ( RuntimeException e )
		{
			// Any runtime failure while copying reaches the caller as an EJBException instead of
			// the raw exception.
			throw new EJBException(e);
		}
		return dataHolder;
	}

	/**
	 * デフォルトコンストラクタ
	 */
	public CloudInstanceBackupBMP()
	{
		super();
	}
	@Override
	public CloudInstanceBackupPK ejbCreate(CloudInstanceBackupData detail) throws CreateException
	{
		// The parent first copies the given data into this bean, so the DAO receives a bean that
		// already holds the values to insert. The key returned is the one the DAO gives back; the
		// parent's return value is dropped.
		super.ejbCreate(detail);
		return getDao().create(this);
	}
	@Override
	public Collection ejbFindAll() throws FinderException
	{
		return getDao().findAll();
	}
	@Override
	public CloudInstanceBackupPK ejbFindByPrimaryKey(CloudInstanceBackupPK pk) throws FinderException
	{
		return getDao().findByPrimaryKey(pk);
	}
	@Override
	public Collection ejbFindByFilter(Filter[] filter) throws FinderException
	{
		return getDao().findByFilter(filter);
	}
	@Override
	public void ejbLoad()
	{
		super.ejbLoad();
		// The key comes from the context saved in setEntityContext, so the container must have set
		// it before loading.
		getDao().load((CloudInstanceBackupPK)ctx.getPrimaryKey(), this);
		// Cleared after the load so the state just read counts as unchanged, even if the DAO
		// filled fields through the dirty-marking setters.
		makeClean();
	}

	@Override
	public void ejbStore()
	{
		// Skips the database write when no setter has run since the last load or store. Clearing
		// the flag after a write makes the next store a no-op until something changes again.
		if ( isModified() )
		{
			super.ejbStore();
			getDao().store(this);
			makeClean();
		}
	}

	@Override
	public void ejbActivate()
	{
		super.ejbActivate();
	}
	@Override
	public void ejbPassivate()
	{
		super.ejbPassivate();
	}

	private EntityContext ctx = null;

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException
	{
		super.setEntityContext(ctx);

		// Saved for ejbLoad and ejbRemove, which read the primary key from it; unsetEntityContext
		// sets it back to null.
		this.ctx = ctx;
	}
	@Override
	public void unsetEntityContext() throws EJBException, RemoteException
	{
		super.unsetEntityContext();

		this.ctx = null;
	}
	@Override
	public void ejbRemove() throws RemoveException
	{
		super.ejbRemove();
		// The row to delete is chosen by the context's key, not by the bean's current field
		// values.
		getDao().remove( ( CloudInstanceBackupPK )this.ctx.getPrimaryKey() );
	}

	/**
	 * A single DAO shared by all instances of this class, created on first use by getDao.
	 */
	private static CloudInstanceBackupDAO dao = null;

	/**
	 * DAO を遅延生成して共有します.
	 */
	protected static synchronized CloudInstanceBackupDAO getDao()
	{
		// The method is synchronized on the class, so concurrent first calls create only one DAO.
		// init also runs before the lock is released, so no caller can receive a DAO that is not
		// yet initialised.
		if ( dao != null ) {
			return dao;
		}

		dao = new CloudInstanceBackupDAOImpl();
		dao.init();

		return dao;
	}
}
