package com.albelor.cloud.aws.presenter;

/**
 * What a new or restored storage is made of: its region and zone, name, kind (volume type), size
 * in GiB, IOPS and, to restore, the snapshot id. Null means not given.
 */
public class CreateStorageRequest {
	public String region;
	public String storageName;
	public String storageKind;
	public Integer storageSize;
	public Integer iops;
	public String snapshotId;
	private String availabilityZone;

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}
}
