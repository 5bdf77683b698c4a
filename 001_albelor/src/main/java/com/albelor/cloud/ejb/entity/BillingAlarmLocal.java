/*
 * Declares the local client view of a billing alarm entity: a getter and setter pair for each
 * persistent field, plus getDetail and setDetail, which move all fields at once as a
 * BillingAlarmData, the same type the local home's create accepts.
 */
package com.albelor.cloud.ejb.entity;

import java.util.Date;

import javax.ejb.EJBLocalObject;

/**
 * BillingAlarm Local Interface.
 */
public interface BillingAlarmLocal extends EJBLocalObject {
	/**
	 * Field accessors mirror BillingAlarmData's properties one for one, so a field added to one
	 * type needs matching accessors in the other.
	 */
	public String getAlarmId();

	public void setAlarmId(String alarmId);

	public String getAlarmName();

	public void setAlarmName(String alarmName);

	public String getCloudId();

	public void setCloudId(String cloudId);

	public String getCloudUserId();

	public void setCloudUserId(String cloudUserId);

	public String getDescription();

	public void setDescription(String description);

	public String getTarget();

	public void setTarget(String target);

	public Double getThresholdInfoLimit();

	public void setThresholdInfoLimit(Double thresholdInfoLimit);

	public Double getThresholdWarnLimit();

	public void setThresholdWarnLimit(Double thresholdWarnLimit);

	public String getNotifyGroupId();

	public void setNotifyGroupId(String notifyGroupId);

	public Short getValidFlg();

	public void setValidFlg(Short validFlg);

	public String getApplication();

	public void setApplication(String application);

	public Date getRegDate();

	public void setRegDate(Date regDate);

	public Date getUpdateDate();

	public void setUpdateDate(Date updateDate);

	public String getRegUser();

	public void setRegUser(String regUser);

	public String getUpdateUser();

	public void setUpdateUser(String updateUser);

	/**
	 * Gives callers a BillingAlarmData carrying every field in one call instead of fifteen
	 * separate getter calls.
	 */
	public BillingAlarmData getDetail();

	public void setDetail(BillingAlarmData detail);

}
