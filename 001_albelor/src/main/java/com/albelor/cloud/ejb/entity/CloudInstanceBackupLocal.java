/*
 * Local client view of a cloud instance backup entity. Each getter and setter pair reads or writes
 * one attribute. getDetail and setDetail move all of them at once as a CloudInstanceBackupData
 * value. Instances come from CloudInstanceBackupLocalHome and are keyed by CloudInstanceBackupPK
 * (image id, cloud account id and region).
 */
package com.albelor.cloud.ejb.entity;

import java.util.Date;

import javax.ejb.EJBLocalObject;

public interface CloudInstanceBackupLocal extends EJBLocalObject {
	public String getImageId();
	public void setImageId(String imageId);
	public String getImageName();
	public void setImageName(String imageName);
	public String getCloudId();
	public void setCloudId(String cloudId);
	public String getCloudAccountId();
	public void setCloudAccountId(String cloudAccountId);
	public String getCloudUserId();
	public void setCloudUserId(String cloudUserId);
	public String getFacilityId();
	public void setFacilityId(String facilityId);
	public String getFacilityName();
	public void setFacilityName(String facilityName);
	public String getInstanceId();
	public void setInstanceId(String instanceId);
	public String getInstanceName();
	public void setInstanceName(String instanceName);
	public String getDescription();
	public void setDescription(String description);
	public String getRegion();
	public void setRegion(String region);
	public String getAvailabilityZone();
	public void setAvailabilityZone(String availabilityZone);
	public String getNodeName();
	public void setNodeName(String nodeName);
	public String getKeyName();
	public void setKeyName(String keyName);
	/**
	 * Restore status is a boxed Short, unlike the primitive short status of the cloud instance
	 * entity, so it can be null.
	 */
	public Short getRestoreStatus();
	public void setRestoreStatus(Short restoreStatus);
	public Date getRegDate();
	public void setRegDate(Date regDate);
	public String getRegUser();
	public void setRegUser(String regUser);
	public CloudInstanceBackupData getDetail();
	public void setDetail(CloudInstanceBackupData detail);
}
