/*
 * Wraps one CloudStorageBackup record and exposes its snapshot id, the key StorageBackupRoot
 * matches it by. Refreshing replaces the record without firing any event.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudStorageBackup;

/**
 * A storage backup (snapshot) as the manager reports it.
 */
public class StorageBackup extends Element implements IStorageBackup {
	private StorageBackupRoot storageBackupRoot;
	private CloudStorageBackup backup;

	public StorageBackup(StorageBackupRoot storageBackupRoot, CloudStorageBackup backup) {
		this.storageBackupRoot = storageBackupRoot;
		this.backup = backup;
	}

	void setCloudStorageBackup(CloudStorageBackup backup) {
		this.backup = backup;
	}

	public StorageBackupRoot getStorageBackupRoot() {
		return storageBackupRoot;
	}

	public String getSnapshotId() {
		// Read from the current record, so a refresh can change it.
		return backup.getSnapshotId();
	}
}
