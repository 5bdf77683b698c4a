/*
 * Wraps one CloudStorage record from the endpoint and passes its fields through IStorage.
 * StorageRoot replaces the record on each refresh through setCloudStorage, which fires no event,
 * so observers see changed fields only by reading again. The attachment is the one value that is
 * rebuilt rather than passed through.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudStorage;

/**
 * A storage (EBS volume) of a region as the manager reports it.
 */
public class Storage extends Element implements IStorage {
	private StorageRoot storageRoot;
	private CloudStorage cloudStorage;

	public Storage(StorageRoot storageRoot, CloudStorage cloudStorage) {
		this.storageRoot = storageRoot;
		this.cloudStorage = cloudStorage;
	}

	public StorageRoot getStorageRoot() {
		return storageRoot;
	}

	void setCloudStorage(CloudStorage cloudStorage) {
		// No change event is fired here, unlike the instance backup's status and the template.
		this.cloudStorage = cloudStorage;
	}

	@Override
	public String getStorageId() {
		return cloudStorage.getStorageId();
	}

	@Override
	public String getAvailabilityZone() {
		return cloudStorage.getAvailabilityZone();
	}

	@Override
	public String getStorageName() {
		return cloudStorage.getStorageName();
	}

	@Override
	public String getStorageType() {
		return cloudStorage.getStorageType();
	}

	@Override
	public String getSnapshotId() {
		return cloudStorage.getSnapshotId();
	}

	@Override
	public Integer getSize() {
		return cloudStorage.getSize();
	}

	@Override
	public String getStorageKind() {
		return cloudStorage.getStorageKind();
	}

	@Override
	public Integer getIops() {
		return cloudStorage.getIops();
	}

	/**
	 * @return the device it is attached under, or null when it is not attached
	 */
	@Override
	public StorageAttachment getStorageAttachment() {
		// A record with no attachment means the storage is not attached, reported as null.
		if (cloudStorage.getStorageAttachment() == null) {
			return null;
		}
		// A new StorageAttachment is built on each call and only the device is copied, so changing
		// it does not touch the record.
		StorageAttachment attachment = new StorageAttachment();
		attachment.setDevice(cloudStorage.getStorageAttachment().getDevice());
		return attachment;
	}
}
