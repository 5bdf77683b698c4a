/*
 * Holds the storage backups of one region as a RecordRoot keyed by snapshot id, reading them from
 * the endpoint under the region name of the owning BackupManagement. Creating and deleting call
 * the endpoint first and only then change the local list through added or removed, which fire the
 * collection events. Any exception from the endpoint is rethrown as CloudModelException.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudStorageBackup;

import java.util.List;

/**
 * The storage backups (snapshots) of one region.
 */
public class StorageBackupRoot extends RecordRoot<IStorageBackup, StorageBackup, CloudStorageBackup> implements IStorageBackupRoot {
	private BackupManagement backupManagement;

	public StorageBackupRoot(BackupManagement backupManagement) {
		super(IStorageBackupRoot.p2.storageBackups);
		this.backupManagement = backupManagement;
	}

	@Override
	public BackupManagement getBackupManagement() {
		return backupManagement;
	}

	@Override
	public StorageBackup[] getStorageBackups() {
		return getElements().toArray(new StorageBackup[0]);
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return backupManagement.getCloudResourceManager();
	}

	@Override
	public IStorageBackup createStorageBackup(CreateStorageBackupRequest request) {
		com.albelor.ws.cloud.CreateStorageBackupRequest wsRequest = new com.albelor.ws.cloud.CreateStorageBackupRequest();
		// The region always comes from this root, never from the caller's request; the other three
		// fields are copied as given.
		wsRequest.setRegionName(getRegionName());
		wsRequest.setStorageId(request.storageId);
		wsRequest.setSnapshotName(request.snapshotName);
		wsRequest.setDescription(request.description);
		try {
			// If this call is the first to read the list, the fresh list may already hold the new
			// snapshot; added then returns it without a duplicate or a second event.
			return added(getEndpoint().addStorageBackup(wsRequest));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * The manager removes a storage backup by its region and snapshot id.
	 */
	@Override
	public void deleteStorageBackup(String snapshotId) {
		try {
			getEndpoint().removeStorageBackup(getRegionName(), snapshotId);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// Reached only when the endpoint did not throw, so a failed removal leaves the element and
		// fires nothing.
		removed(snapshotId);
	}

	private String getRegionName() {
		return backupManagement.getRegion().getRegionName();
	}

	@Override
	protected List<CloudStorageBackup> fetch(CloudEndpoint endpoint) throws Exception {
		return endpoint.getStorageBackupsByRegion(getRegionName());
	}

	@Override
	protected StorageBackup create(CloudStorageBackup record) {
		return new StorageBackup(this, record);
	}

	@Override
	protected String recordKey(CloudStorageBackup record) {
		// The snapshot id is the key that update uses to match records to elements, so it must
		// agree with elementKey.
		return record.getSnapshotId();
	}

	@Override
	protected String elementKey(StorageBackup element) {
		return element.getSnapshotId();
	}

	@Override
	protected void refresh(StorageBackup element, CloudStorageBackup record) {
		element.setCloudStorageBackup(record);
	}
}
