/*
 * Serializable value object holding every column of a cloud instance record. CloudInstanceBean
 * uses it as its state, and it moves to and from clients through getDetail, setDetail and create.
 * Its all-fields, empty and copy constructors fill fields only through the setters. getPrimaryKey
 * builds a fresh CloudInstancePK from instance id, cloud account id and region. equals and
 * hashCode cover all fourteen fields, so two objects with the same key but different update dates
 * are not equal.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * All fields are Strings, Dates or a short, each of which is serializable, so the whole object can
 * be serialized.
 */
public class CloudInstanceData implements Serializable{
	private String instanceId;
	private String instanceName;
	private String cloudAccountId;
	private String facilityId;
	private String region;
	private String availabilityZone;
	private String cloudId;
	private String cloudUserId;
	/**
	 * Primitive short, so it cannot be null and an unset status reads as 0.
	 */
	private short registStatus;
	private String templateId;
	private Date regDate;
	private Date updateDate;
	private String regUser;
	private String updateUser;

	/**
	 * Arguments follow field declaration order, and each is stored through its setter without
	 * checks, so nulls are accepted for every reference field.
	 */
	public CloudInstanceData(String instanceId, String instanceName, String cloudAccountId, String facilityId,
					String region, String availabilityZone, String cloudId, String cloudUserId, short registStatus,
					String templateId, Date regDate, Date updateDate, String regUser, String updateUser) {
		setInstanceId(instanceId);
		setInstanceName(instanceName);
		setCloudAccountId(cloudAccountId);
		setFacilityId(facilityId);
		setRegion(region);
		setAvailabilityZone(availabilityZone);
		setCloudId(cloudId);
		setCloudUserId(cloudUserId);
		setRegistStatus(registStatus);
		setTemplateId(templateId);
		setRegDate(regDate);
		setUpdateDate(updateDate);
		setRegUser(regUser);
		setUpdateUser(updateUser);
	}

	/**
	 * Leaves every reference field null and registStatus at 0.
	 */
	public CloudInstanceData() {
	}

	/**
	 * Copies each field from otherData by reference. Strings are immutable, but both Date objects
	 * end up shared, so mutating a date in one object shows in the other. A null otherData throws
	 * NullPointerException at the first getter.
	 */
	public CloudInstanceData(CloudInstanceData otherData) {
		setInstanceId(otherData.getInstanceId());
		setInstanceName(otherData.getInstanceName());
		setCloudAccountId(otherData.getCloudAccountId());
		setFacilityId(otherData.getFacilityId());
		setRegion(otherData.getRegion());
		setAvailabilityZone(otherData.getAvailabilityZone());
		setCloudId(otherData.getCloudId());
		setCloudUserId(otherData.getCloudUserId());
		setRegistStatus(otherData.getRegistStatus());
		setTemplateId(otherData.getTemplateId());
		setRegDate(otherData.getRegDate());
		setUpdateDate(otherData.getUpdateDate());
		setRegUser(otherData.getRegUser());
		setUpdateUser(otherData.getUpdateUser());
	}

	/**
	 * Builds a new key on each call from the current field values, so a key taken earlier does not
	 * follow later setter calls.
	 */
	public CloudInstancePK getPrimaryKey() {
		CloudInstancePK pk = new CloudInstancePK(getInstanceId(), getCloudAccountId(), getRegion());
		return pk;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceName() {
		return this.instanceName;
	}

	public void setInstanceName(String InstanceName) {
		this.instanceName = InstanceName;
	}

	public String getCloudAccountId() {
		return this.cloudAccountId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	public String getFacilityId() {
		return this.facilityId;
	}

	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}

	public String getRegion() {
		return this.region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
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

	public short getRegistStatus() {
		return this.registStatus;
	}

	public void setRegistStatus(short registStatus) {
		this.registStatus = registStatus;
	}

	public String getTemplateId() {
		return this.templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public Date getRegDate() {
		return this.regDate;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public Date getUpdateDate() {
		return updateDate;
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
	 * Lists the fields as name=value pairs separated by spaces inside braces, e.g. {instanceId=i-1
	 * instanceName=web ... updateUser=null}; null fields print as null.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer("{");
		str.append("instanceId=" + getInstanceId() + " "
			      + "instanceName=" + getInstanceName() + " "
			      + "cloudAccountId=" + getCloudAccountId() + " "
			      + "facilityId=" + getFacilityId() + " "
			      + "region=" + getRegion() + " "
			      + "availabilityZone=" + getAvailabilityZone() + " "
			      + "cloudId=" + getCloudId() + " "
			      + "cloudUserId=" + getCloudUserId() + " "
			      + "registStatus=" + getRegistStatus() + " "
			      + "templateId=" + getTemplateId() + " "
			      + "regDate=" + getRegDate() + " "
			      + "updateDate=" + getUpdateDate() + " "
			      + "regUser=" + getRegUser() + " "
			      + "updateUser=" + getUpdateUser());
		str.append('}');
		return str.toString();
	}

	public boolean equals(Object pOther) {
		// Any object that is not a CloudInstanceData, including null, falls through to the false
		// at the end.
		if (pOther instanceof CloudInstanceData) {
			CloudInstanceData lTest = (CloudInstanceData) pOther;
			boolean lEquals = true;
			// Each reference field is compared null-safely: null matches only null, otherwise
			// String or Date equals decides. Once lEquals turns false it stays false for the
			// remaining fields.
			if (this.instanceId == null) {
				lEquals = lEquals && (lTest.instanceId == null);
			} else {
				lEquals = lEquals && this.instanceId.equals(lTest.instanceId);
			}
			if (this.instanceName == null) {
				lEquals = lEquals && (lTest.instanceName == null);
			} else {
				lEquals = lEquals && this.instanceName.equals(lTest.instanceName);
			}
			if (this.cloudAccountId == null) {
				lEquals = lEquals && (lTest.cloudAccountId == null);
			} else {
				lEquals = lEquals && this.cloudAccountId.equals(lTest.cloudAccountId);
			}
			if (this.facilityId == null) {
				lEquals = lEquals && (lTest.facilityId == null);
			} else {
				lEquals = lEquals && this.facilityId.equals(lTest.facilityId);
			}
			if (this.region == null) {
				lEquals = lEquals && (lTest.region == null);
			} else {
				lEquals = lEquals && this.region.equals(lTest.region);
			}
			if (this.availabilityZone == null) {
				lEquals = lEquals && (lTest.availabilityZone == null);
			} else {
				lEquals = lEquals && this.availabilityZone.equals(lTest.availabilityZone);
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
			// The primitive status is compared by value with ==.
			lEquals = lEquals && (this.registStatus == lTest.registStatus);
			if (this.templateId == null) {
				lEquals = lEquals && (lTest.templateId == null);
			} else {
				lEquals = lEquals && this.templateId.equals(lTest.templateId);
			}
			// Dates compare through Date.equals, that is, by their millisecond value.
			if (this.regDate == null) {
				lEquals = lEquals && (lTest.regDate == null);
			} else {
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
			// True only when all fourteen fields matched.
			return lEquals;
		}
		return false;
	}

	/**
	 * Combines the same fourteen fields that equals checks, so equal objects hash equally. Each
	 * step multiplies the running value by 37 and adds the field's hash, or 0 for null; with
	 * instanceId "a" the first step gives 37*17+97 = 726. The int arithmetic wraps on overflow.
	 */
	public int hashCode() {
		int result = 17;
		result = 37 * result + ((this.instanceId != null) ? this.instanceId.hashCode() : 0);
		result = 37 * result + ((this.instanceName != null) ? this.instanceName.hashCode() : 0);
		result = 37 * result + ((this.cloudAccountId != null) ? this.cloudAccountId.hashCode() : 0);
		result = 37 * result + ((this.facilityId != null) ? this.facilityId.hashCode() : 0);
		result = 37 * result + ((this.region != null) ? this.region.hashCode() : 0);
		result = 37 * result + ((this.availabilityZone != null) ? this.availabilityZone.hashCode() : 0);
		result = 37 * result + ((this.cloudId != null) ? this.cloudId.hashCode() : 0);
		result = 37 * result + ((this.cloudUserId != null) ? this.cloudUserId.hashCode() : 0);
		// The short is widened to int and added directly, so status 2 adds 2.
		result = 37 * result + this.registStatus;
		result = 37 * result + ((this.templateId != null) ? this.templateId.hashCode() : 0);
		result = 37 * result + ((this.regDate != null) ? this.regDate.hashCode() : 0);
		result = 37 * result + ((this.updateDate != null) ? this.updateDate.hashCode() : 0);
		result = 37 * result + ((this.regUser != null) ? this.regUser.hashCode() : 0);
		result = 37 * result + ((this.updateUser != null) ? this.updateUser.hashCode() : 0);
		return result;
	}
}
