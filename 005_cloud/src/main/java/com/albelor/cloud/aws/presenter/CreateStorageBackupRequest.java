package com.albelor.cloud.aws.presenter;

/**
 * What a new storage backup (a snapshot of a storage of the root's region) is made of. Plain
 * public fields; null means not given.
 */
public class CreateStorageBackupRequest {
	public String storageId;
	public String snapshotName;
	public String description;
}
