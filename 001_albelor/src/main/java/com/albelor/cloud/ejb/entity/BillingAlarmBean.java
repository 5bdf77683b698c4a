/*
 * Maps a billing alarm entity onto its table: each getter names the column it stands for, and all
 * getters and setters pass straight through to one BillingAlarmData holder, which is the bean's
 * whole state. The lifecycle hooks other than ejbCreate do nothing here and both finders are
 * abstract, so reading and writing rows is left to a subclass. By the ApplyCurrentTime and
 * ApplyUserName rules, reg_date and reg_user are filled on insert only, being Unmodifiable, while
 * update_date and update_user are refilled on every write.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.persistence.ApplyCurrentTime;
import com.albelor.cloud.persistence.ApplyUserName;
import com.albelor.cloud.persistence.Column;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.persistence.PrimaryKey;
import com.albelor.cloud.persistence.Table;
import com.albelor.cloud.persistence.Unmodifiable;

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
 * Mapping of BillingAlarm to the table cc_cloud_billing_alarm.
 */
@Table(tableName = "cc_cloud_billing_alarm", pkType = BillingAlarmPK.class)
public abstract class BillingAlarmBean implements EntityBean {
	private static final long serialVersionUID = 3917251766105383946L;

	/**
	 * Starts with an empty holder so the accessors work before ejbCreate or a load fills it.
	 */
	protected BillingAlarmData detail = new BillingAlarmData();

	/**
	 * Keeps a new holder built from the argument rather than the argument itself, and returns the
	 * key taken from that copy, so it reflects alarmId as passed in.
	 */
	public BillingAlarmPK ejbCreate(BillingAlarmData detail) throws CreateException {
		this.detail = new BillingAlarmData(detail);
		return this.detail.getPrimaryKey();
	}
	public void ejbPostCreate(BillingAlarmData detail) throws CreateException {
	}
	/**
	 * Abstract here because only a subclass knows how rows are found; the BMP subclass returns its
	 * DAO's result.
	 */
	public abstract Collection ejbFindAll() throws FinderException;
	public abstract BillingAlarmPK ejbFindByPrimaryKey(BillingAlarmPK pk) throws FinderException;
	/**
	 * Empty hooks, so a subclass that calls super first, as the BMP subclass does, adds only its
	 * own work.
	 */
	public void ejbLoad() {
	}
	public void ejbStore() {
	}
	public void ejbActivate() {
	}
	public void ejbPassivate() {
	}
	public void ejbRemove() throws RemoveException {
	}
	/**
	 * alarm_id is the only column marked as the primary key.
	 */
	@Column("alarm_id")
	@PrimaryKey
	public String getAlarmId() {
		return detail.getAlarmId();
	}
	public void setAlarmId(String alarmId) {
		detail.setAlarmId(alarmId);
	}
	@Column("alarm_name")
	public String getAlarmName() {
		return detail.getAlarmName();
	}
	public void setAlarmName(String alarmName) {
		detail.setAlarmName(alarmName);
	}
	/**
	 * Unmodifiable, like reg_date and reg_user; unlike those two it takes no automatic value, so
	 * on insert it holds whatever the caller set before creation.
	 */
	@Column("cloud_id")
	@Unmodifiable
	public String getCloudId() {
		return detail.getCloudId();
	}
	public void setCloudId(String cloudId) {
		detail.setCloudId(cloudId);
	}
	@Column("cloud_user_id")
	public String getCloudUserId() {
		return detail.getCloudUserId();
	}
	public void setCloudUserId(String cloudUserId) {
		detail.setCloudUserId(cloudUserId);
	}
	@Column("description")
	public String getDescription() {
		return detail.getDescription();
	}
	public void setDescription(String description) {
		detail.setDescription(description);
	}
	@Column("target")
	public String getTarget() {
		return detail.getTarget();
	}
	public void setTarget(String target) {
		detail.setTarget(target);
	}
	@Column("threshold_info_limit")
	public Double getThresholdInfoLimit() {
		return detail.getThresholdInfoLimit();
	}
	public void setThresholdInfoLimit(Double thresholdInfoLimit) {
		detail.setThresholdInfoLimit(thresholdInfoLimit);
	}
	@Column("threshold_warn_limit")
	public Double getThresholdWarnLimit() {
		return detail.getThresholdWarnLimit();
	}
	public void setThresholdWarnLimit(Double thresholdWarnLimit) {
		detail.setThresholdWarnLimit(thresholdWarnLimit);
	}
	@Column("notify_group_id")
	public String getNotifyGroupId() {
		return detail.getNotifyGroupId();
	}
	public void setNotifyGroupId(String notifyGroupId) {
		detail.setNotifyGroupId(notifyGroupId);
	}
	@Column("valid_flg")
	public Short getValidFlg() {
		return detail.getValidFlg();
	}
	public void setValidFlg(Short validFlg) {
		detail.setValidFlg(validFlg);
	}
	@Column("application")
	public String getApplication() {
		return detail.getApplication();
	}
	public void setApplication(String application) {
		detail.setApplication(application);
	}
	@Column("reg_date")
	@ApplyCurrentTime
	@Unmodifiable
	public Date getRegDate() {
		return detail.getRegDate();
	}
	public void setRegDate(Date regDate) {
		detail.setRegDate(regDate);
	}
	@Column("update_date")
	@ApplyCurrentTime
	public Date getUpdateDate() {
		return detail.getUpdateDate();
	}
	public void setUpdateDate(Date updateDate) {
		detail.setUpdateDate(updateDate);
	}
	@Column("reg_user")
	@ApplyUserName
	@Unmodifiable
	public String getRegUser() {
		return detail.getRegUser();
	}
	public void setRegUser(String regUser) {
		detail.setRegUser(regUser);
	}
	@Column("update_user")
	@ApplyUserName
	public String getUpdateUser() {
		return detail.getUpdateUser();
	}
	public void setUpdateUser(String updateUser) {
		detail.setUpdateUser(updateUser);
	}
	/**
	 * Returns the live holder, not a copy, so changes made through it bypass these setters.
	 */
	public BillingAlarmData getDetail() {
		return detail;
	}
	/**
	 * Replaces the holder by reference; the caller's object becomes the bean's state.
	 */
	public void setDetail(BillingAlarmData detail) {
		this.detail = detail;
	}
	@Override
	public String toString() {
		return detail.toString();
	}

	/**
	 * The context is handed to the shared persistence manager. unsetEntityContext clears it by
	 * passing null.
	 */
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException {
		// Through this context's caller principal the manager names the user written into reg_user
		// and update_user.
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(null);
	}
}
