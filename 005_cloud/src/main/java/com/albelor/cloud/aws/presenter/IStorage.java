package com.albelor.cloud.aws.presenter;

public interface IStorage extends IElement {
	public String getStorageId();
	public String getAvailabilityZone();
	public String getStorageName();
	public String getStorageType();
	public String getSnapshotId();
	public Integer getSize();
	/**
	 * The volume type, e.g. standard or io1.
	 */
	public String getStorageKind();
	public Integer getIops();
	/**
	 * Where the storage is attached.
	 */
	public StorageAttachment getStorageAttachment();
}
