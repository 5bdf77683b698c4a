/*
 * Bean over one CloudStorageBackupData row: every getter and setter reads or writes the wrapped
 * row, and only the registration date is converted, between Date and epoch milliseconds.
 * Annotations from the project's validation package sit on the getters, with maximum lengths on
 * Size and required or read-only markers on the others. getTableData returns the wrapped row
 * itself.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.ejb.entity.CloudStorageBackupData;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.ReadOnly;
import com.albelor.cloud.validation.annotation.Size;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

public class CloudStorageBackup implements Serializable {
	private static final long serialVersionUID = -8678083533091144224L;
	
	private CloudStorageBackupData tableData;
	
	public CloudStorageBackup() {
		// The no-argument constructor starts from an empty row, so every getter returns whatever
		// that new row holds until a setter is called.
		this.tableData = new CloudStorageBackupData();
	}
	
	public CloudStorageBackup(CloudStorageBackupData tableData) {
		// The given row is passed to the CloudStorageBackupData constructor, and the bean wraps
		// the result.
		this.tableData = new CloudStorageBackupData(tableData);
	}

	@Size(max = 64)
	public String getSnapshotId() {
		return tableData.getSnapshotId();
	}

	public void setSnapshotId(String snapshotId) {
		tableData.setSnapshotId(snapshotId);
	}

	@Size(max = 128)
	@NotNull
	public String getSnapshotName() {
		return tableData.getSnapshotName();
	}

	public void setSnapshotName(String snapshotName) {
		tableData.setSnapshotName(snapshotName);
	}

	public String getCloudId() {
		return tableData.getCloudId();
	}

	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}

	@Size(max = 128)
	public String getCloudUserId() {
		return tableData.getCloudUserId();
	}

	/**
	 * The argument is stored as the cloud user ID, which the getter limits to 128 characters.
	 */
	public void setCloudUserId(String accessKey) {
		tableData.setCloudUserId(accessKey);
	}

	@Size(max = 64)
	@NotNull
	public String getStorageId() {
		return tableData.getStorageId();
	}

	public void setStorageId(String storageId) {
		tableData.setStorageId(storageId);
	}

	@Size(max = 128)
	public String getStorageName() {
		return tableData.getStorageName();
	}

	public void setStorageName(String storageName) {
		tableData.setStorageName(storageName);
	}

	@Size(max = 256)
	public String getDescription() {
		return tableData.getDescription();
	}

	public void setDescription(String description) {
		tableData.setDescription(description);
	}

	@NotNull
	public String getRegion() {
		return tableData.getRegion();
	}

	public void setRegion(String region) {
		tableData.setRegion(region);
	}

	@NotNull
	public String getAvailabilityZone() {
		return tableData.getAvailabilityZone();
	}

	public void setAvailabilityZone(String availabilityZone) {
		tableData.setAvailabilityZone(availabilityZone);
	}

	/**
	 * The restore status is passed through as a raw Short, with no enum mapping.
	 */
	public Short getRestoreStatus() {
		return tableData.getRestoreStatus();
	}

	public void setRestoreStatus(Short status) {
		tableData.setRestoreStatus(status);
	}

	public Integer getStorageSize() {
		return tableData.getStorageSize();
	}

	public void setStorageSize(Integer size) {
		tableData.setStorageSize(size);
	}

	/**
	 * Returns epoch milliseconds, or null when the row has no date.
	 */
	@ReadOnly
	public Long getRegDate() {
		return (tableData.getRegDate() != null) ? tableData.getRegDate().getTime() : null;
	}

	public void setRegDate(Long regDate) {
		// Null clears the date; otherwise the value is wrapped in a new Date.
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			tableData.setRegDate(new Date(regDate));
		}
	}

	@ReadOnly
	public String getRegUser() {
		return tableData.getRegUser();
	}

	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}

	/**
	 * Excluded from XML binding; returns the live wrapped row.
	 */
	@XmlTransient
	public CloudStorageBackupData getTableData() {
		return tableData;
	}

}
