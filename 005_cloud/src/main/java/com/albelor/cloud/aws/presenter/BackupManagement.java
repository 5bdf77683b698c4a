/*
 * Holds the instance and storage backup roots of one region. Each root is made on the first call
 * of its getter and kept afterwards. The cloud resource manager is reached through the region.
 */
package com.albelor.cloud.aws.presenter;

/**
 * The instance and storage backups of one region.
 */
public class BackupManagement extends Element implements IBackupManagement {
	private Region region;
	private InstanceBackupRoot instanceBackupRoot;
	private StorageBackupRoot storageBackupRoot;

	public BackupManagement(Region region) {
		this.region = region;
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return region.getCloudResourceManager();
	}

	/**
	 * Synchronized so that callers racing on the first call share one root rather than each making
	 * its own.
	 */
	@Override
	public synchronized InstanceBackupRoot getInstanceBackupRoot() {
		if (instanceBackupRoot == null) {
			instanceBackupRoot = new InstanceBackupRoot(this);
		}
		return instanceBackupRoot;
	}

	@Override
	public synchronized StorageBackupRoot getStorageBackupRoot() {
		if (storageBackupRoot == null) {
			storageBackupRoot = new StorageBackupRoot(this);
		}
		return storageBackupRoot;
	}

	@Override
	public Region getRegion() {
		return region;
	}
}
