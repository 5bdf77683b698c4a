/*
 * Plain mutable holder with no validation; every field starts null. Size and IOPS are Integer, so
 * a value that was never set stays null rather than zero.
 */
package com.albelor.cloud.bean;

/**
 * What a new volume is made of: region, zone, size or snapshot, kind (volume type), IOPS and name.
 */
public class CreateStorageRequest {
	private String region;
	private String availabilityZone;
	/**
	 * Boxed, so null means that no size was given.
	 */
	private Integer storageSize;
	/**
	 * Held alongside storageSize; nothing here requires one or the other, or forbids both.
	 */
	private String snapshotId;
	private String storageKind;
	/**
	 * Null unless set; whether it is used may depend on storageKind, which is not checked here.
	 */
	private Integer iops;
	private String storageName;

	public String getRegion() {
		return region;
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

	public Integer getStorageSize() {
		return storageSize;
	}

	public void setStorageSize(Integer storageSize) {
		this.storageSize = storageSize;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getStorageKind() {
		return storageKind;
	}

	public void setStorageKind(String storageKind) {
		this.storageKind = storageKind;
	}

	public Integer getIops() {
		return iops;
	}

	public void setIops(Integer iops) {
		this.iops = iops;
	}

	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}
}
