/*
 * A storage backup element, known by the id of its snapshot.
 */
package com.albelor.cloud.aws.presenter;

public interface IStorageBackup extends IElement {
	public String getSnapshotId();
}
