/*
 * Wraps a persisted BillingAlarmData row as a serializable bean and adds a list of
 * NotifyRelationInfo entries that live beside the row rather than in it. Almost every getter and
 * setter passes straight through to the row, so a change made through the bean shows up at once in
 * getTableData. Two properties change type on the way: the stored short validity flag is exposed
 * as a Boolean, and stored Date values are exposed as epoch milliseconds. Validation annotations
 * sit on the getters, and several apply only in the "creation" group.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.ejb.entity.BillingAlarmData;
import com.albelor.cloud.validation.annotation.DoubleRange;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.NotNullContainer;
import com.albelor.cloud.validation.annotation.ReadOnly;
import com.albelor.cloud.validation.annotation.Size;
import com.albelor.cloud.validation.annotation.ValidateNotifyRelationInfo;
import com.albelor.notify.bean.NotifyRelationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class BillingAlarm implements Serializable {
	private static final long serialVersionUID = 2534914899189990001L;

	/**
	 * Backing row shared by every property except the notification relations. Each setter writes
	 * into it directly.
	 */
	private BillingAlarmData tableData;

	/**
	 * Notification relations kept outside tableData. Both the no-argument and the row-only
	 * constructors leave this as an empty list.
	 */
	private List<NotifyRelationInfo> nris = new ArrayList<>();

	public BillingAlarm() {
		tableData = new BillingAlarmData();
	}

	/**
	 * The bean holds a new BillingAlarmData built from the argument rather than the argument
	 * object itself. Notification relations start empty.
	 */
	public BillingAlarm(BillingAlarmData tableData) {
		this.tableData = new BillingAlarmData(tableData);
	}

	public BillingAlarm(BillingAlarmData tableData, List<NotifyRelationInfo> nris) {
		// The assert only runs when assertions are enabled. Without them a null list is stored,
		// and getNotifyRelationInfos then returns null.
		assert nris != null;
		this.tableData = new BillingAlarmData(tableData);
		// The given list reference is kept as is, so later changes the caller makes to it are seen
		// by this bean.
		this.nris = nris;
	}

	@Identity
	public String getAlarmId() {
		return tableData.getAlarmId();
	}
	public void setAlarmId(String alarmId) {
		tableData.setAlarmId(alarmId);
	}

	@Size(max=128)
	@NotNull(groups = "creation")
	public String getAlarmName() {
		return tableData.getAlarmName();
	}
	public void setAlarmName(String alarmName) {
		tableData.setAlarmName(alarmName);
	}

	@ReadOnly
	public String getCloudId() {
		return tableData.getCloudId();
	}
	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}

	@ReadOnly
	public String getCloudUserId() {
		return tableData.getCloudUserId();
	}
	public void setCloudUserId(String cloudUserId) {
		tableData.setCloudUserId(cloudUserId);
	}

	@Size(max=256)
	@NotNull(groups = "creation")
	public String getDescription() {
		return tableData.getDescription();
	}
	public void setDescription(String description) {
		tableData.setDescription(description);
	}

	@NotNull(groups = "creation")
	public String getTarget() {
		return tableData.getTarget();
	}
	public void setTarget(String target) {
		tableData.setTarget(target);
	}

	@DoubleRange(min=0)
	@NotNull(groups = "creation")
	public Double getThresholdInfoLimit() {
		return tableData.getThresholdInfoLimit();
	}
	public void setThresholdInfoLimit(Double thresholdInfoLimit) {
		tableData.setThresholdInfoLimit(thresholdInfoLimit);
	}

	@DoubleRange(min=0)
	@NotNull(groups = "creation")
	public Double getThresholdWarnLimit() {
		return tableData.getThresholdWarnLimit();
	}
	public void setThresholdWarnLimit(Double thresholdWarnLimit) {
		tableData.setThresholdWarnLimit(thresholdWarnLimit);
	}

	@Identity(max = 1024, groups = "creation")
	public String getNotifyGroupId() {
		return tableData.getNotifyGroupId();
	}
	public void setNotifyGroupId(String notifyGroupId) {
		tableData.setNotifyGroupId(notifyGroupId);
	}

	@ReadOnly
	public String getRegUser() {
		return tableData.getRegUser();
	}
	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}

	@ReadOnly
	public String getUpdateUser() {
		return tableData.getUpdateUser();
	}
	public void setUpdateUser(String updateUser) {
		tableData.setUpdateUser(updateUser);
	}

	@NotNull(groups = "creation")
	public Boolean getValidFlg() {
		// Maps the stored short to a Boolean: 1 gives TRUE and 0 gives FALSE. Any other value,
		// null included, gives null; for example a stored 2 reads back as null.
		if (Short.valueOf((short) 1).equals(tableData.getValidFlg())) {
			return Boolean.TRUE;
		} else if (Short.valueOf((short) 0).equals(tableData.getValidFlg())) {
			return Boolean.FALSE;
		} else {
			return null;
		}
	}
	public void setValidFlg(Boolean validFlg) {
		// Inverse of getValidFlg: TRUE stores 1, FALSE stores 0, and null stores null. A stored 2
		// therefore becomes null after reading it and writing it back.
		if (Boolean.TRUE.equals(validFlg)) {
			tableData.setValidFlg((short) 1);
		} else if (Boolean.FALSE.equals(validFlg)) {
			tableData.setValidFlg((short) 0);
		} else {
			tableData.setValidFlg(null);
		}
	}

	public String getApplication() {
		return tableData.getApplication();
	}
	public void setApplication(String application) {
		tableData.setApplication(application);
	}

	@ValidateNotifyRelationInfo
	@NotNullContainer
	public List<NotifyRelationInfo> getNotifyRelationInfos() {
		// Returns the live list, not a copy, so adding to the result changes this bean.
		return this.nris;
	}
	public void setNotifyRelationInfos(List<NotifyRelationInfo> nris) {
		this.nris = nris;
	}

	@ReadOnly
	public Long getRegDate() {
		// Converts the stored Date to epoch milliseconds, and an unset date stays null instead of
		// throwing.
		return tableData.getRegDate() != null ? tableData.getRegDate().getTime(): null;
	}
	public void setRegDate(Long regDate) {
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			// A value such as 0L becomes a Date at the epoch. A null clears the stored date.
			tableData.setRegDate(new Date(regDate));
		}
	}

	@ReadOnly
	public Long getUpdateDate() {
		return tableData.getUpdateDate() != null ? tableData.getUpdateDate().getTime(): null;
	}
	public void setUpdateDate(Long updateDate) {
		if (updateDate == null) {
			tableData.setUpdateDate(null);
		} else {
			tableData.setUpdateDate(new Date(updateDate));
		}
	}

	/**
	 * XmlTransient keeps the raw entity out of JAXB binding, so only the bean's own properties
	 * appear in XML.
	 */
	@XmlTransient
	public BillingAlarmData getTableData(){
		return tableData;
	}
}
