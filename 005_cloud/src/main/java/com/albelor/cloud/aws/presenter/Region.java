/*
 * One region's entry point: it hands out the instance, storage and backup roots for its region
 * name, each built on the first request. The getters are synchronized, so concurrent first callers
 * share one instance. The cloud resource manager comes from the owning EC2Service.
 */
package com.albelor.cloud.aws.presenter;

/**
 * One EC2 region, with its instances, storages and backups, each made on first use.
 */
public class Region extends Element implements IRegion {
	private EC2Service ec2Service;
	private String regionName;
	private InstanceRoot instanceRoot;
	private StorageRoot storageRoot;
	private BackupManagement backupManagement;

	public Region(EC2Service ec2Service, String regionName) {
		this.ec2Service = ec2Service;
		this.regionName = regionName;
	}

	@Override
	public String getRegionName() {
		return regionName;
	}

	@Override
	public EC2Service getEC2Service() {
		return ec2Service;
	}

	@Override
	public synchronized InstanceRoot getInstanceRoot() {
		if (instanceRoot == null) {
			instanceRoot = new InstanceRoot(this);
		}
		return instanceRoot;
	}

	@Override
	public synchronized StorageRoot getStorageRoot() {
		if (storageRoot == null) {
			storageRoot = new StorageRoot(this);
		}
		return storageRoot;
	}

	@Override
	public synchronized BackupManagement getBackupManagement() {
		if (backupManagement == null) {
			backupManagement = new BackupManagement(this);
		}
		return backupManagement;
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		// Delegated rather than stored, so every root below this region reaches the same manager
		// through this chain.
		return ec2Service.getCloudResourceManager();
	}
}
