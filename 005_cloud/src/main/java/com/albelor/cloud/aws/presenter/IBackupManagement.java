/*
 * Backup node of a region, linking the instance and storage backup roots to their region and
 * resource manager.
 */
package com.albelor.cloud.aws.presenter;

public interface IBackupManagement extends IElement {
    public ICloudResourceManager getCloudResourceManager();
    public IInstanceBackupRoot getInstanceBackupRoot();
    public IStorageBackupRoot getStorageBackupRoot();
    public IRegion getRegion();
}
