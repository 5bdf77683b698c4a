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
     * Storage backups are deleted by name, while instance backups are deleted by cloud id.
     */
    public void deleteStorageBackup(String name);
}
