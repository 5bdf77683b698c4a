/*
 * Bean-managed persistence layer over CloudUserBean: each overridden setter delegates to the
 * parent and then marks the bean dirty, so ejbStore writes to the database only after a change.
 * Finders, load, store, create and remove all go through one CloudUserDAO shared by every instance
 * and built lazily by getDao. ejbLoad and ejbRemove take the key from the entity context, so
 * setEntityContext must have run first. getData copies every field into a new CloudUserData.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudUserDAO;
import com.albelor.cloud.dao.CloudUserDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class CloudUserBMP extends CloudUserBean implements EntityBean {

	@Override
	public String getCloudUserId() {
		return super.getCloudUserId();
	}
	@Override
	public void setCloudUserId(String cloudUserId){
		super.setCloudUserId(cloudUserId);
		// Every setter ends with makeDirty; a setter that skipped it would leave its change
		// unstored by ejbStore.
		makeDirty();
	}
	@Override
	public String getCloudUserName() {
		return super.getCloudUserName();
	}
	@Override
	public void setCloudUserName(String cloudUserName){
		super.setCloudUserName(cloudUserName);
		makeDirty();
	}
	@Override
	public String getSecretKey() {
		return super.getSecretKey();
	}
	@Override
	public void setSecretKey(String secretKey){
		super.setSecretKey(secretKey);
		makeDirty();
	}
	@Override
	public String getAccessKey() {
		return super.getAccessKey();
	}
	@Override
	public void setAccessKey(String accessKey){
		super.setAccessKey(accessKey);
		makeDirty();
	}
	@Override
	public String getCloudResourceId() {
		return super.getCloudResourceId();
	}
	@Override
	public void setCloudResourceId(String cloudResourceId){
		super.setCloudResourceId(cloudResourceId);
		makeDirty();
	}
	@Override
	public String getCloudId() {
		return super.getCloudId();
	}
	@Override
	public void setCloudId(String cloudId){
		super.setCloudId(cloudId);
		makeDirty();
	}
	@Override
	public String getDescription() {
		return super.getDescription();
	}
	@Override
	public void setDescription(String description){
		super.setDescription(description);
		makeDirty();
	}
	@Override
	public short getCloudUserType() {
		return super.getCloudUserType();
	}
	@Override
	public void setCloudUserType(short cloudUserType){
		super.setCloudUserType(cloudUserType);
		makeDirty();
	}
	@Override
	public String getParentCloudUserId() {
		return super.getParentCloudUserId();
	}
	@Override
	public void setParentCloudUserId(String parentCloudUserId){
		super.setParentCloudUserId(parentCloudUserId);
		makeDirty();
	}
	@Override
	public String getUserId() {
		return super.getUserId();
	}
	@Override
	public void setUserId(String userId){
		super.setUserId(userId);
		makeDirty();
	}
	@Override
	public Date getRegDate() {
		return super.getRegDate();
	}
	@Override
	public void setRegDate(Date regDate){
		super.setRegDate(regDate);
		makeDirty();
	}
	@Override
	public Date getUpdateDate() {
		return super.getUpdateDate();
	}
	@Override
	public void setUpdateDate(Date updateDate){
		super.setUpdateDate(updateDate);
		makeDirty();
	}
	@Override
	public String getRegUser() {
		return super.getRegUser();
	}
	@Override
	public void setRegUser(String regUser){
		super.setRegUser(regUser);
		makeDirty();
	}
	@Override
	public String getUpdateUser() {
		return super.getUpdateUser();
	}
	@Override
	public void setUpdateUser(String updateUser){
		super.setUpdateUser(updateUser);
		makeDirty();
	}
	public boolean isModified() {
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
	 * Set by the setters and cleared after load and store; assigning detail directly, as ejbCreate
	 * or setDetail do, leaves it unchanged.
	 */
	private boolean dirty = false;
	
	
	/**
	 * Builds a fresh holder field by field through the getters; any RuntimeException from them
	 * comes out as an EJBException.
	 */
	public CloudUserData getData() {
		CloudUserData dataHolder = null;
		try {
			dataHolder = new CloudUserData();
			
			dataHolder.setCloudUserId(this.getCloudUserId());
			dataHolder.setCloudUserName(this.getCloudUserName());
			dataHolder.setSecretKey(this.getSecretKey());
			dataHolder.setAccessKey(this.getAccessKey());
			dataHolder.setCloudResourceId(this.getCloudResourceId());
			dataHolder.setCloudId(this.getCloudId());
			dataHolder.setDescription(this.getDescription());
			dataHolder.setCloudUserType(this.getCloudUserType());
			dataHolder.setParentCloudUserId(this.getParentCloudUserId());
			dataHolder.setUserId(this.getUserId());
			dataHolder.setRegDate(this.getRegDate());
			dataHolder.setUpdateDate(this.getUpdateDate());
			dataHolder.setRegUser(this.getRegUser());
			dataHolder.setUpdateUser(this.getUpdateUser());
			
			return dataHolder;
		} catch (RuntimeException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * The parent first sets up the held data from the argument, then the DAO inserts this bean and
	 * the key it returns becomes the entity's key.
	 */
	public CloudUserPK ejbCreate(CloudUserData detail) throws CreateException {

		super.ejbCreate(detail);
		return getDao().create(this);
	}

	public Collection ejbFindAll() throws FinderException {
		return getDao().findAll();
	}

	public CloudUserPK ejbFindByPrimaryKey(CloudUserPK pk) throws FinderException {
		return getDao().findByPrimaryKey(pk);
	}
	
	public Collection ejbFindByFilter(Filter[] filter) throws FinderException {
		return getDao().findByFilter(filter);
	}
	
	/**
	 * Whatever the DAO sets on the bean during load counts as unchanged, because makeClean resets
	 * the flag right after it.
	 */
	public void ejbLoad() {
		super.ejbLoad();
	    getDao().load((CloudUserPK)ctx.getPrimaryKey(), this);
	    makeClean();
	}

	/**
	 * Unchanged beans skip the DAO write; after a write the flag is cleared so the same state is
	 * not stored twice.
	 */
	public void ejbStore() {
		if (isModified()) {
			super.ejbStore();
			getDao().store(this);
            makeClean();
		}
	}

	public void ejbActivate() {
		super.ejbActivate();
	}

	public void ejbPassivate() {
		super.ejbPassivate();
	}

	/**
	 * Kept for ejbLoad and ejbRemove, which read the primary key from it; it is null outside the
	 * set/unset window.
	 */
	private EntityContext ctx = null;
	public void setEntityContext(EntityContext ctx) throws EJBException,
			RemoteException {
        super.setEntityContext(ctx);
        this.ctx = ctx;
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
        super.unsetEntityContext();
        ctx  = null;
	}

	public void ejbRemove() throws RemoveException {
		super.ejbRemove();
		// Deletes the row for the context's key through the shared DAO after the parent hook.
		getDao().remove((CloudUserPK)ctx.getPrimaryKey());
	}

	/**
	 * One DAO for the class, shared by every bean instance.
	 */
	private static CloudUserDAO dao = null;

	/**
	 * Synchronized so concurrent first calls create and init only one DAO; later calls return the
	 * stored one.
	 */
	protected static synchronized CloudUserDAO getDao() {
		if (dao != null) {
			return dao;
		} else {
			dao = new CloudUserDAOImpl();
			dao.init();
			return dao;
		}
	}
}
