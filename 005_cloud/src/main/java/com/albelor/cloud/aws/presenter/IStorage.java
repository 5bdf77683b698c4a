package com.albelor.cloud.aws.presenter;

public interface IStorage extends IElement {
	public String getStorageId();
	public String getAvailabilityZone();
	/**
	 * Where the storage is attached.
	 */
	public StorageAttachment getStorageAttachment();
}
