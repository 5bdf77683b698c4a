/*
 * Holds the instance backups of one region as a RecordRoot keyed by image id, reading them from
 * the endpoint under the region name of the owning BackupManagement. Creating and deleting call
 * the endpoint first and only then change the local list through added or removed, which fire the
 * collection events. Any exception from the endpoint is rethrown as CloudModelException.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudInstanceBackup;

import java.util.List;

/**
 * The instance backups (images) of one region.
 */
public class InstanceBackupRoot extends RecordRoot<IInstanceBackup, InstanceBackup, CloudInstanceBackup> implements IInstanceBackupRoot {
	private BackupManagement backupManagement;

	public InstanceBackupRoot(BackupManagement backupManagement) {
		super(IInstanceBackupRoot.p2.instanceBackups);
		this.backupManagement = backupManagement;
	}

	@Override
	public BackupManagement getBackupManagement() {
		return backupManagement;
	}

	@Override
	public InstanceBackup[] getInstanceBackups() {
		return getElements().toArray(new InstanceBackup[0]);
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return backupManagement.getCloudResourceManager();
	}

	@Override
	public IInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request) {
		// The caller's request is copied field by field into the web service type of the same
		// simple name, with this root's region added; the fully qualified name keeps the two
		// apart.
		com.albelor.ws.cloud.CreateInstanceBackupRequest wsRequest = new com.albelor.ws.cloud.CreateInstanceBackupRequest();
		wsRequest.setRegion(getRegionName());
		wsRequest.setInstanceId(request.instanceId);
		wsRequest.setImageName(request.imageName);
		wsRequest.setDescription(request.description);
		wsRequest.setNoReboot(request.noReboot);
		wsRequest.setWithEBSVolume(request.withEBSVolume);
		try {
			// If this call is the first to read the list, the fresh list may already hold the new
			// image; added then returns that element instead of adding a duplicate or firing a
			// second event.
			return added(getEndpoint().addInstanceBackup(wsRequest));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * The manager removes an instance backup by its region and image id.
	 */
	@Override
	public void deleteInstanceBackup(String imageId) {
		try {
			getEndpoint().removeInstanceBackup(getRegionName(), imageId);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// Reached only when the endpoint did not throw, so a failed removal leaves the element and
		// fires nothing.
		removed(imageId);
	}

	private String getRegionName() {
		return backupManagement.getRegion().getRegionName();
	}

	@Override
	protected List<CloudInstanceBackup> fetch(CloudEndpoint endpoint) throws Exception {
		return endpoint.getInstanceBackupsByRegion(getRegionName());
	}

	@Override
	protected InstanceBackup create(CloudInstanceBackup record) {
		return new InstanceBackup(this, record);
	}

	@Override
	protected String recordKey(CloudInstanceBackup record) {
		// The image id is the key that update uses to match records to elements, so it must agree
		// with elementKey.
		return record.getImageId();
	}

	@Override
	protected String elementKey(InstanceBackup element) {
		return element.getImageId();
	}

	@Override
	protected void refresh(InstanceBackup element, CloudInstanceBackup record) {
		element.setCloudInstanceBackup(record);
	}
}
