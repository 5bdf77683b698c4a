/*
 * Bean-managed persistence for a storage entity: each setter stores through CloudStorageBean and
 * then raises a dirty flag, and all database work in the container callbacks goes through one
 * lazily built CloudStorageDAO. The flag links the callbacks: ejbLoad reads the row for the
 * context's primary key and clears it, setters raise it, and ejbStore writes only while it is set,
 * then clears it again. ejbLoad and ejbRemove take the key from the EntityContext, so
 * setEntityContext must have run before them. getData copies all seventeen properties into a fresh
 * CloudStorageData.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudStorageDAO;
import com.albelor.cloud.dao.CloudStorageDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class CloudStorageBMP extends CloudStorageBean implements EntityBean
{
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
	public String getStorageType()
	{
		return super.getStorageType();
	}
	
	@Override
	public void setStorageType(String storageType)
	{
		super.setStorageType(storageType);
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
	public Integer getDeviceIndex()
	{
		return super.getDeviceIndex();
	}
	
	@Override
	public void setDeviceIndex(Integer deviceIndex)
	{
		super.setDeviceIndex(deviceIndex);
		makeDirty();
	}
	
	@Override
	public String getDeviceType()
	{
		return super.getDeviceType();
	}
	
	@Override
	public void setDeviceType(String deviceType)
	{
		super.setDeviceType(deviceType);
		makeDirty();
	}
	
	@Override
	public String getDeviceName()
	{
		return super.getDeviceName();
	}
	
	@Override
	public void setDeviceName(String deviceName)
	{
		super.setDeviceName(deviceName);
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
	public short getRegistStatus()
	{
		return super.getRegistStatus();
	}
	
	@Override
	public void setRegistStatus(short registStatus)
	{
		super.setRegistStatus(registStatus);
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
	public Date getUpdateDate()
	{
		return super.getUpdateDate();
	}
	
	@Override
	public void setUpdateDate(Date updateDate)
	{
		super.setUpdateDate(updateDate);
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
	
	@Override
	public String getUpdateUser()
	{
		return super.getUpdateUser();
	}
	
	@Override
	public void setUpdateUser(String updateUser)
	{
		super.setUpdateUser(updateUser);
		makeDirty();
	}
	
	/**
	 * True once any setter has run since the last ejbLoad or completed ejbStore; ejbStore reads it
	 * to decide whether to touch the database.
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
	/**
	 * Per-instance flag that starts false, so a freshly constructed bean is not written by
	 * ejbStore until some setter runs.
	 */
	private boolean dirty = false;
	
	/**
	 * Builds a new CloudStorageData from the current getter values, so callers get a separate data
	 * object rather than this bean; a RuntimeException from any getter or setter is rethrown
	 * wrapped in EJBException.
	 */
	public CloudStorageData getData()
	{
		CloudStorageData dataHolder = null;
		
		try
		{
			dataHolder = new CloudStorageData();
			
			dataHolder.setStorageId(getStorageId());
			dataHolder.setCloudAccountId(getCloudAccountId());
			dataHolder.setStorageName(getStorageName());
			dataHolder.setStorageType(getStorageType());
			dataHolder.setCloudId(getCloudId());
			dataHolder.setCloudUserId(getCloudUserId());
			dataHolder.setFacilityId(getFacilityId());
			dataHolder.setDeviceIndex(getDeviceIndex());
			dataHolder.setDeviceType(getDeviceType());
			dataHolder.setDeviceName(getDeviceName());
			dataHolder.setRegion(getRegion());
			dataHolder.setAvailabilityZone(getAvailabilityZone());
			dataHolder.setRegistStatus(getRegistStatus());
			dataHolder.setRegDate(getRegDate());
			dataHolder.setUpdateDate(getUpdateDate());
			dataHolder.setRegUser(getRegUser());
			dataHolder.setUpdateUser(getUpdateUser());
			return dataHolder;
		}
		catch (RuntimeException e)
		{
			throw new EJBException(e);
		}
	}
	
	@Override
	public CloudStoragePK ejbCreate(CloudStorageData detail) 
		throws CreateException
	{
		// The superclass ejbCreate runs before the insert, so whatever state it sets up is in
		// place when the DAO receives this bean; the key the DAO returns is the one handed back to
		// the container.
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
	public CloudStoragePK ejbFindByPrimaryKey(CloudStoragePK pk)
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
		// Loads the row for the primary key the container bound to this instance; the cast
		// requires that key to be a CloudStoragePK.
		getDao().load((CloudStoragePK)ctx.getPrimaryKey(), this);
		// Cleared after loading so the state just read is not written straight back by the next
		// ejbStore.
		makeClean();
	}
	
	@Override
	public void ejbStore()
	{
		// When nothing changed, for example right after ejbLoad with no setter call in between,
		// both the superclass hook and the DAO write are skipped.
		if (isModified()) {
			super.ejbStore();
			getDao().store(this);
			// Cleared only after store returns, so a store that throws leaves the flag set and the
			// change still pending.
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
		// Kept for ejbLoad and ejbRemove to read the primary key; it is null before this runs and
		// again after unsetEntityContext.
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
		// Deletes by the context's key after the superclass hook; with no context set, the ctx
		// dereference throws NullPointerException.
		getDao().remove((CloudStoragePK)ctx.getPrimaryKey());
	}
	
	/**
	 * One DAO shared by every instance of this class, created on first use.
	 */
	private static CloudStorageDAO dao = null;
	
	/**
	 * Synchronized on the class, so concurrent first calls build and init exactly one
	 * CloudStorageDAOImpl; later calls return it without calling init again.
	 */
	protected static synchronized CloudStorageDAO getDao()
	{
			if (dao != null)
				return dao;
			
			dao = new CloudStorageDAOImpl();
			dao.init();
			return dao;
	}
}
