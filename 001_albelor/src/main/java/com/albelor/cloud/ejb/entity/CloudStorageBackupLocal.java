/*
 * Declares the local component view of a backup snapshot entity: one getter and setter per field
 * of CloudStorageBackupData, with matching names and types, plus getDetail and setDetail that move
 * the whole CloudStorageBackupData value in one call. Callers obtain instances from
 * CloudStorageBackupLocalHome, whose create takes the same data type.
 */
package com.albelor.cloud.ejb.entity;

import java.util.Date;

import javax.ejb.EJBLocalObject;

public interface CloudStorageBackupLocal extends EJBLocalObject {

	
	public String getSnapshotId();
	public void setSnapshotId(String snapshotId);
	
	public String getCloudAccountId();
	public void setCloudAccountId(String cloudAccountId);
	
	public String getSnapshotName();
	public void setSnapshotName(String snapshotName);
	
	public String getCloudId();
	public void setCloudId(String cloudId);
	
	public String getCloudUserId();
	public void setCloudUserId(String cloudUserId);
	
	public String getStorageId();
	public void setStorageId(String storageId);
	
	public String getStorageName();
	public void setStorageName(String storageName);
	
	public String getDescription();
	public void setDescription(String description);
	
	public String getRegion();
	public void setRegion(String region);
	
	public String getAvailabilityZone();
	public void setAvailabilityZone(String availabilityZone);
	
	public Short getRestoreStatus();
	public void setRestoreStatus(Short restoreStatus);
	
	public Integer getStorageSize();
	public void setStorageSize(Integer storageSize);
	
	public Date getRegDate();
	public void setRegDate(Date regDate);
	
	public String getRegUser();
	public void setRegUser(String regUser);
	
	
	/**
	 * Returns and accepts the record as a single value, so a caller can read or replace all
	 * fourteen fields in one call instead of using one setter per field.
	 */
	public CloudStorageBackupData getDetail();
	public void setDetail(CloudStorageBackupData detail);	
}
