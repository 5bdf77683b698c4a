package com.albelor.cloud.aws.presenter;

public interface IInstanceBackupRoot extends IElement {
    public static interface p2 {
        PropertyId2<CollectionObserver2<IInstanceBackup>> instanceBackups = new PropertyId2<>();
    }

    public IBackupManagement getBackupManagement();
    public IInstanceBackup[] getInstanceBackups();
    public ICloudResourceManager getCloudResourceManager();
    /**
     * Backups are created from a request object and deleted by image id, as the manager removes
     * them.
     */
    public IInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request);
    public void deleteInstanceBackup(String imageId);
}
