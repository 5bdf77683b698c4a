/*
 * Routes the container's lifecycle callbacks for a billing alarm to the DAO, each one after the
 * matching superclass hook. ejbLoad reads the row and then clears the dirty flag, ejbStore clears
 * it after writing, and the entity context kept by setEntityContext supplies the key that ejbLoad
 * and ejbRemove hand on.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.dao.BillingAlarmDAO;
import com.albelor.cloud.dao.BillingAlarmDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Bean-managed persistence over BillingAlarmBean. Every setter flags the bean dirty so that
 * ejbStore writes only after a change. All database access goes through one shared
 * BillingAlarmDAO.
 */
public class BillingAlarmBMP extends BillingAlarmBean implements EntityBean {
	/**
	 * Every override stores through the superclass first and then flags the bean dirty; a setter
	 * added without makeDirty would change the holder yet be skipped by the next ejbStore.
	 */
	@Override
	public void setAlarmId(String alarmId) {
		super.setAlarmId(alarmId);
		makeDirty();
	}
	@Override
	public void setAlarmName(String alarmName) {
		super.setAlarmName(alarmName);
		makeDirty();
	}
	@Override
	public void setCloudId(String cloudId) {
		super.setCloudId(cloudId);
		makeDirty();
	}
	@Override
	public void setCloudUserId(String cloudUserId) {
		super.setCloudUserId(cloudUserId);
		makeDirty();
	}
	@Override
	public void setDescription(String description) {
		super.setDescription(description);
		makeDirty();
	}
	@Override
	public void setTarget(String target) {
		super.setTarget(target);
		makeDirty();
	}
	@Override
	public void setThresholdInfoLimit(Double thresholdInfoLimit) {
		super.setThresholdInfoLimit(thresholdInfoLimit);
		makeDirty();
	}
	@Override
	public void setThresholdWarnLimit(Double thresholdWarnLimit) {
		super.setThresholdWarnLimit(thresholdWarnLimit);
		makeDirty();
	}
	@Override
	public void setNotifyGroupId(String notifyGroupId) {
		super.setNotifyGroupId(notifyGroupId);
		makeDirty();
	}
	@Override
	public void setValidFlg(Short validFlg) {
		super.setValidFlg(validFlg);
		makeDirty();
	}
	@Override
	public void setApplication(String application) {
		super.setApplication(application);
		makeDirty();
	}
	@Override
	public void setRegDate(Date regDate) {
		super.setRegDate(regDate);
		makeDirty();
	}
	@Override
	public void setUpdateDate(Date updateDate) {
		super.setUpdateDate(updateDate);
		makeDirty();
	}
	@Override
	public void setRegUser(String regUser) {
		super.setRegUser(regUser);
		makeDirty();
	}
	@Override
	public void setUpdateUser(String updateUser) {
		super.setUpdateUser(updateUser);
		makeDirty();
	}
	public boolean isModified() {
		return dirty;
	}
	protected void makeDirty() {
		dirty = true;
	}
	protected void makeClean() {
		dirty = false;
	}
	/**
	 * Starts false, and ejbCreate does not set it, so a freshly created bean issues no store until
	 * a setter runs.
	 */
	private boolean dirty = false;

	@Override
	public BillingAlarmPK ejbCreate(BillingAlarmData detail) throws CreateException {
		super.ejbCreate(detail);
		// super.ejbCreate has already copied detail into this bean, so the DAO receives the filled
		// bean; the key it returns is what the container gets.
		return getDao().create(this);
	}

	@Override
	public Collection ejbFindAll() throws FinderException {
		return getDao().findAll();
	}

	@Override
	public BillingAlarmPK ejbFindByPrimaryKey(BillingAlarmPK pk) throws FinderException {
		return getDao().findByPrimaryKey(pk);
	}

	@Override
	public void ejbLoad() {
		super.ejbLoad();
		getDao().load((BillingAlarmPK)ctx.getPrimaryKey(), this);
		// Cleared after reading so the values just loaded are not written back by the following
		// ejbStore.
		makeClean();
	}

	@Override
	public void ejbStore() {
		if (isModified()) {
			super.ejbStore();
			getDao().store(this);
			// Reached only if store returns normally; if it throws, the flag stays set.
			makeClean();
		}
	}

	/**
	 * Null until setEntityContext and again after unsetEntityContext; ejbLoad and ejbRemove need
	 * it set to read the primary key.
	 */
	private EntityContext ctx = null;

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException {
		super.setEntityContext(ctx);
		this.ctx = ctx;
	}

	@Override
	public void unsetEntityContext() throws EJBException, RemoteException {
		super.unsetEntityContext();
		ctx = null;
	}

	@Override
	public void ejbRemove() throws RemoveException {
		super.ejbRemove();
		getDao().remove((BillingAlarmPK)ctx.getPrimaryKey());
	}

	private static BillingAlarmDAO dao = null;

	/**
	 * Synchronized, so at most one DAO is built and every caller gets it only after init has run.
	 */
	protected static synchronized BillingAlarmDAO getDao() {
		if (dao == null) {
			dao = new BillingAlarmDAOImpl();
			dao.init();
		}
		return dao;
	}
}
