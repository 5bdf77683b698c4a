/*
 * Holds one billing alarm as a serializable value object: identifiers, a name and description, a
 * target, two nullable threshold limits, a notify group, a short flag, an application string, and
 * registration and update stamps. Values come in through the no-argument constructor plus setters,
 * the full-argument constructor, or the copy constructor, all of which go through the same
 * setters. getPrimaryKey derives a BillingAlarmPK from the alarm id alone. equals and hashCode
 * cover all fifteen fields, so objects with the same key but any other differing field are
 * unequal.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * BillingAlarm
 */
public class BillingAlarmData implements Serializable {

	private String alarmId;

	private String alarmName;

	private String cloudId;

	private String cloudUserId;

	private String description;

	private String target;

	private Double thresholdInfoLimit;

	private Double thresholdWarnLimit;

	private String notifyGroupId;

	private Short validFlg;

	private String application;

	private Date regDate;

	private Date updateDate;

	private String regUser;

	private String updateUser;

	/**
	 * Leaves every field null, so getPrimaryKey on a fresh instance yields a key with a null alarm
	 * id.
	 */
	public BillingAlarmData() {
	}

	/**
	 * Routes each argument through its setter rather than assigning fields directly, so any change
	 * to setter behaviour also applies to objects built here.
	 */
	public BillingAlarmData(
		String alarmId,
		String alarmName,
		String cloudId,
		String cloudUserId,
		String description,
		String target,
		Double thresholdInfoLimit,
		Double thresholdWarnLimit,
		String notifyGroupId,
		Short validFlg,
		String application,
		Date regDate,
		Date updateDate,
		String regUser,
		String updateUser
	) {
		this.setAlarmId(alarmId);
		this.setAlarmName(alarmName);
		this.setCloudId(cloudId);
		this.setCloudUserId(cloudUserId);
		this.setDescription(description);
		this.setTarget(target);
		this.setThresholdInfoLimit(thresholdInfoLimit);
		this.setThresholdWarnLimit(thresholdWarnLimit);
		this.setNotifyGroupId(notifyGroupId);
		this.setValidFlg(validFlg);
		this.setApplication(application);
		this.setRegDate(regDate);
		this.setUpdateDate(updateDate);
		this.setRegUser(regUser);
		this.setUpdateUser(updateUser);
	}

	/**
	 * Copies field by field through getters and setters, which only assign references, so the copy
	 * shares the same Date instances as otherData and mutating a Date through one object is
	 * visible through the other. A null otherData throws NullPointerException on the first getter
	 * call.
	 */
	public BillingAlarmData(BillingAlarmData otherData) {
		this.setAlarmId(otherData.getAlarmId());
		this.setAlarmName(otherData.getAlarmName());
		this.setCloudId(otherData.getCloudId());
		this.setCloudUserId(otherData.getCloudUserId());
		this.setDescription(otherData.getDescription());
		this.setTarget(otherData.getTarget());
		this.setThresholdInfoLimit(otherData.getThresholdInfoLimit());
		this.setThresholdWarnLimit(otherData.getThresholdWarnLimit());
		this.setNotifyGroupId(otherData.getNotifyGroupId());
		this.setValidFlg(otherData.getValidFlg());
		this.setApplication(otherData.getApplication());
		this.setRegDate(otherData.getRegDate());
		this.setUpdateDate(otherData.getUpdateDate());
		this.setRegUser(otherData.getRegUser());
		this.setUpdateUser(otherData.getUpdateUser());
	}

	/**
	 * Builds a new key object on each call from alarmId only; with a null alarmId the key holds
	 * null, which BillingAlarmPK.equals treats as equal to another null key.
	 */
	public BillingAlarmPK getPrimaryKey() {
		BillingAlarmPK pk = new BillingAlarmPK(
			this.getAlarmId()
		);
		return pk;
	}

	public String getAlarmId() {
		return this.alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getAlarmName() {
		return this.alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public String getCloudId() {
		return this.cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudUserId() {
		return this.cloudUserId;
	}

	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Boxed and nullable; a null limit is kept as null rather than defaulting to zero, and equals
	 * and hashCode treat null as a distinct value.
	 */
	public Double getThresholdInfoLimit() {
		return this.thresholdInfoLimit;
	}

	public void setThresholdInfoLimit(Double thresholdInfoLimit) {
		this.thresholdInfoLimit = thresholdInfoLimit;
	}

	public Double getThresholdWarnLimit() {
		return this.thresholdWarnLimit;
	}

	public void setThresholdWarnLimit(Double thresholdWarnLimit) {
		this.thresholdWarnLimit = thresholdWarnLimit;
	}

	public String getNotifyGroupId() {
		return this.notifyGroupId;
	}

	public void setNotifyGroupId(String notifyGroupId) {
		this.notifyGroupId = notifyGroupId;
	}

	/**
	 * Boxed Short, so null stays distinct from any numeric value in equals and hashCode.
	 */
	public Short getValidFlg() {
		return this.validFlg;
	}

	public void setValidFlg(Short validFlg) {
		this.validFlg = validFlg;
	}

	public String getApplication() {
		return this.application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Date getRegDate() {
		return this.regDate;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public Date getUpdateDate() {
		return this.updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getRegUser() {
		return this.regUser;
	}

	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	public String getUpdateUser() {
		return this.updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	/**
	 * Returns a string representation of the object.
	 * 
	 * @return a string representation of the object.
	 */
	@Override
	public String toString() {
		// Produces "{name=value ...}" with single spaces between pairs and none before the closing
		// brace; null fields print as the text null, and dates use Date.toString.
		StringBuffer str = new StringBuffer("{");
		str.append(new StringBuilder()
			.append("alarmId=").append(this.getAlarmId()).append(" ")
			.append("alarmName=").append(this.getAlarmName()).append(" ")
			.append("cloudId=").append(this.getCloudId()).append(" ")
			.append("cloudUserId=").append(this.getCloudUserId()).append(" ")
			.append("description=").append(this.getDescription()).append(" ")
			.append("target=").append(this.getTarget()).append(" ")
			.append("thresholdInfoLimit=").append(this.getThresholdInfoLimit()).append(" ")
			.append("thresholdWarnLimit=").append(this.getThresholdWarnLimit()).append(" ")
			.append("notifyGroupId=").append(this.getNotifyGroupId()).append(" ")
			.append("validFlg=").append(this.getValidFlg()).append(" ")
			.append("application=").append(this.getApplication()).append(" ")
			.append("regDate=").append(this.getRegDate()).append(" ")
			.append("updateDate=").append(this.getUpdateDate()).append(" ")
			.append("regUser=").append(this.getRegUser()).append(" ")
			.append("updateUser=").append(this.getUpdateUser()).toString()
		);
		str.append('}');
		return str.toString();
	}

	/**
	 * Override of equals.
	 */
	@Override
	public boolean equals(Object pOther) {
		// Any non-BillingAlarmData argument, including null, falls to the false branch; a subclass
		// instance passes the instanceof test.
		if (pOther instanceof BillingAlarmData) {
			BillingAlarmData lTest = (BillingAlarmData) pOther;
			// Starts true and is only ever ANDed, so one mismatching field makes the result false;
			// later fields are still visited, but the && short-circuit skips their equals calls
			// once it is false.
			boolean lEquals = true;
			// Null-safe per field: two nulls match, while a null on one side only fails, either
			// through the null test or because String.equals(null) returns false.
			if (this.alarmId == null) {
				lEquals = lEquals && (lTest.alarmId == null);
			} else {
				lEquals = lEquals && this.alarmId.equals(lTest.alarmId);
			}
			if (this.alarmName == null) {
				lEquals = lEquals && (lTest.alarmName == null);
			} else {
				lEquals = lEquals && this.alarmName.equals(lTest.alarmName);
			}
			if (this.cloudId == null) {
				lEquals = lEquals && (lTest.cloudId == null);
			} else {
				lEquals = lEquals && this.cloudId.equals(lTest.cloudId);
			}
			if (this.cloudUserId == null) {
				lEquals = lEquals && (lTest.cloudUserId == null);
			} else {
				lEquals = lEquals && this.cloudUserId.equals(lTest.cloudUserId);
			}
			if (this.description == null) {
				lEquals = lEquals && (lTest.description == null);
			} else {
				lEquals = lEquals && this.description.equals(lTest.description);
			}
			if (this.target == null) {
				lEquals = lEquals && (lTest.target == null);
			} else {
				lEquals = lEquals && this.target.equals(lTest.target);
			}
			if (this.thresholdInfoLimit == null) {
				lEquals = lEquals && (lTest.thresholdInfoLimit == null);
			} else {
				// Double.equals compares bit patterns, so NaN equals NaN here, while 0.0 and -0.0
				// do not match even though == would treat them as equal.
				lEquals = lEquals && this.thresholdInfoLimit.equals(lTest.thresholdInfoLimit);
			}
			if (this.thresholdWarnLimit == null) {
				lEquals = lEquals && (lTest.thresholdWarnLimit == null);
			} else {
				lEquals = lEquals && this.thresholdWarnLimit.equals(lTest.thresholdWarnLimit);
			}
			if (this.notifyGroupId == null) {
				lEquals = lEquals && (lTest.notifyGroupId == null);
			} else {
				lEquals = lEquals && this.notifyGroupId.equals(lTest.notifyGroupId);
			}
			if (this.validFlg == null) {
				lEquals = lEquals && (lTest.validFlg == null);
			} else {
				lEquals = lEquals && this.validFlg.equals(lTest.validFlg);
			}
			if (this.application == null) {
				lEquals = lEquals && (lTest.application == null);
			} else {
				lEquals = lEquals && this.application.equals(lTest.application);
			}
			if (this.regDate == null) {
				lEquals = lEquals && (lTest.regDate == null);
			} else {
				// Date.equals compares millisecond values, so two distinct Date objects holding
				// the same instant count as equal.
				lEquals = lEquals && this.regDate.equals(lTest.regDate);
			}
			if (this.updateDate == null) {
				lEquals = lEquals && (lTest.updateDate == null);
			} else {
				lEquals = lEquals && this.updateDate.equals(lTest.updateDate);
			}
			if (this.regUser == null) {
				lEquals = lEquals && (lTest.regUser == null);
			} else {
				lEquals = lEquals && this.regUser.equals(lTest.regUser);
			}
			if (this.updateUser == null) {
				lEquals = lEquals && (lTest.updateUser == null);
			} else {
				lEquals = lEquals && this.updateUser.equals(lTest.updateUser);
			}

			return lEquals;
		} else {
			return false;
		}
	}

	/**
	 * Override of hashCode.
	 */
	@Override
	public int hashCode() {
		// Seeds with 17 and folds each field in the same order as equals using result = 37 *
		// result + fieldHash, with null contributing 0; for example a null alarmId turns 17 into
		// 629 in the first step. Because it uses exactly the fields equals compares, equal objects
		// get equal hashes, and int overflow simply wraps.
		int result = 17;
		result = 37 * result + (this.alarmId != null ? this.alarmId.hashCode() : 0);
		result = 37 * result + (this.alarmName != null ? this.alarmName.hashCode() : 0);
		result = 37 * result + (this.cloudId != null ? this.cloudId.hashCode() : 0);
		result = 37 * result + (this.cloudUserId != null ? this.cloudUserId.hashCode() : 0);
		result = 37 * result + (this.description != null ? this.description.hashCode() : 0);
		result = 37 * result + (this.target != null ? this.target.hashCode() : 0);
		result = 37 * result + (this.thresholdInfoLimit != null ? this.thresholdInfoLimit.hashCode() : 0);
		result = 37 * result + (this.thresholdWarnLimit != null ? this.thresholdWarnLimit.hashCode() : 0);
		result = 37 * result + (this.notifyGroupId != null ? this.notifyGroupId.hashCode() : 0);
		result = 37 * result + (this.validFlg != null ? this.validFlg.hashCode() : 0);
		result = 37 * result + (this.application != null ? this.application.hashCode() : 0);
		result = 37 * result + (this.regDate != null ? this.regDate.hashCode() : 0);
		result = 37 * result + (this.updateDate != null ? this.updateDate.hashCode() : 0);
		result = 37 * result + (this.regUser != null ? this.regUser.hashCode() : 0);
		result = 37 * result + (this.updateUser != null ? this.updateUser.hashCode() : 0);
		return result;
	}

}
