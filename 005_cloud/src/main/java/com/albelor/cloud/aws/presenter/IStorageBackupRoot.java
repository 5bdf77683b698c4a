package com.albelor.cloud.aws.presenter;

public interface IStorageBackupRoot extends IElement {
    public static interface p2 {
        PropertyId2<CollectionObserver2<IStorageBackup>> storageBackups = new PropertyId2<>();
    }

    public IBackupManagement getBackupManagement();
    public IStorageBackup[] getStorageBackups();
    public ICloudResourceManager getCloudResourceManager();
    public IStorageBackup createStorageBackup(CreateStorageBackupRequest request);
    /**
     * Storage backups are deleted by snapshot id, as the manager removes them.
     */
    public void deleteStorageBackup(String snapshotId);
}
