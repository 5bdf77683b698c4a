/*
 * Bean-managed persistence for a storage backup entity, with the same dirty-flag scheme as the
 * storage bean: setters store through CloudStorageBackupBean and mark the bean dirty, ejbLoad
 * fills it from the DAO and clears the flag, and ejbStore writes only when the flag is set. The
 * superclass's load, store, activate, passivate and remove hooks are empty, so the shared
 * CloudStorageBackupDAO does all database work. The superclass's setEntityContext also passes the
 * context to the persistence manager before this class keeps its own copy.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudStorageBackupDAO;
import com.albelor.cloud.dao.CloudStorageBackupDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class CloudStorageBackupBMP extends CloudStorageBackupBean implements EntityBean
{
	@Override
	public String getSnapshotId()
	{
		return super.getSnapshotId();
	}
	
	@Override
	public void setSnapshotId(String snapshotId)
	{
		super.setSnapshotId(snapshotId);
		// Raising the flag after the superclass stores the value means every property change is
		// written on the next ejbStore.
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
	public String getSnapshotName()
	{
		return super.getSnapshotName();
	}
	
	@Override
	public void setSnapshotName(String snapshotName)
	{
		super.setSnapshotName(snapshotName);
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
	public String getStorageId()
	{
		return super.getStorageId();
	}
	
	@Override
	public void setStorageId(String storageId)
	{
		super.setStorageId(storageId);
		makeDirty();
	}
	
	@Override
	public String getStorageName()
	{
		return super.getStorageName();
	}
	
	@Override
	public void setStorageName(String storageName)
	{
		super.setStorageName(storageName);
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
	public Integer getStorageSize()
	{
		return super.getStorageSize();
	}
	
	@Override
	public void setStorageSize(Integer storageSize)
	{
		super.setStorageSize(storageSize);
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
	 * Reports whether any setter has run since the last ejbLoad or completed ejbStore.
	 */
	public boolean isModified()
	{
		return dirty;
	}
	protected void makeDirty()
	{
		dirty = true;
	}
	protected void makeClean()
	{
		dirty = false;
	}
	private boolean dirty = false;
	
	/**
	 * Copies the fourteen properties into a new CloudStorageBackupData; a RuntimeException during
	 * the copy is rethrown as EJBException.
	 */
	public CloudStorageBackupData getData()
	{
		CloudStorageBackupData dataHolder = null;
		
		try
		{
			dataHolder = new CloudStorageBackupData();
			
			dataHolder.setSnapshotId(getSnapshotId());
			dataHolder.setCloudAccountId(getCloudAccountId());
			dataHolder.setSnapshotName(getSnapshotName());
			dataHolder.setCloudId(getCloudId());
			dataHolder.setCloudUserId(getCloudUserId());
			dataHolder.setStorageId(getStorageId());
			dataHolder.setStorageName(getStorageName());
			dataHolder.setDescription(getDescription());
			dataHolder.setRegion(getRegion());
			dataHolder.setAvailabilityZone(getAvailabilityZone());
			dataHolder.setRestoreStatus(getRestoreStatus());
			dataHolder.setStorageSize(getStorageSize());
			dataHolder.setRegDate(getRegDate());
			dataHolder.setRegUser(getRegUser());
			return dataHolder;
		}
		catch (RuntimeException e)
		{
			throw new EJBException(e);
		}
	}
	
	@Override
	public CloudStorageBackupPK ejbCreate(CloudStorageBackupData detail) 
		throws CreateException
	{
		// The superclass replaces detail with a new CloudStorageBackupData built from the argument
		// and returns its key, which is discarded here in favour of the DAO's result; because
		// detail is assigned directly and not through these setters, the dirty flag is not raised.
		super.ejbCreate(detail);
		return getDao().create(this);
	}
	
	@Override
	public Collection ejbFindAll()
		throws FinderException
	{
		return getDao().findAll();
	}
	
	@Override
	public CloudStorageBackupPK ejbFindByPrimaryKey(CloudStorageBackupPK pk)
		throws FinderException
	{
		return getDao().findByPrimaryKey(pk);
	}
	
	@Override
	public Collection ejbFindByFilter(Filter[] filters) 
			throws FinderException
	{
		return getDao().findByFilter(filters);
	}
	
	@Override
	public void ejbLoad()
	{
		super.ejbLoad();
		// The container's primary key must be a CloudStorageBackupPK, or the cast throws
		// ClassCastException.
		getDao().load((CloudStorageBackupPK)ctx.getPrimaryKey(), this);
		// Without this, a flag left set before loading would make the next ejbStore rewrite the
		// row just read.
		makeClean();
	}
	
	@Override
	public void ejbStore()
	{
		// An unchanged bean skips the write entirely, since the superclass ejbStore does nothing
		// on its own.
		if (isModified()) {
			super.ejbStore();
			getDao().store(this);
			// Reached only when store returns normally; if it throws, the bean stays dirty.
			makeClean();
		}
	}
	
	@Override
	public void ejbActivate(){
		super.ejbActivate();
	}
	
	@Override
	public void ejbPassivate(){
		super.ejbPassivate();
	}
	
	private EntityContext ctx = null;
	
	@Override
	public void setEntityContext(EntityContext ctx)
	throws EJBException, RemoteException{
		super.setEntityContext(ctx);
		// The superclass call comes first so the persistence manager has the context before this
		// bean keeps its own reference for key lookups.
		this.ctx = ctx;
	}
	
	@Override
	public void unsetEntityContext()
	throws EJBException, RemoteException{
		super.unsetEntityContext();
		ctx = null;
	}
	
	@Override
	public void ejbRemove()
	throws RemoveException{
		super.ejbRemove();
		// The superclass ejbRemove is empty, so this DAO call is the only deletion; it needs a
		// non-null ctx.
		getDao().remove((CloudStorageBackupPK)ctx.getPrimaryKey());
	}
	
	private static CloudStorageBackupDAO dao = null;
	
	/**
	 * Lazily creates one CloudStorageBackupDAOImpl under the class lock and calls init once; every
	 * later call returns that same DAO.
	 */
	protected static synchronized CloudStorageBackupDAO getDao()
	{
			if (dao != null)
				return dao;
			
			dao = new CloudStorageBackupDAOImpl();
			dao.init();
			return dao;
	}
}
