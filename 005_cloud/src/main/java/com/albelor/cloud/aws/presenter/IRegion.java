/*
 * One region and its sub-services: EC2 service, instances, storage and backups, all tied to the
 * resource manager.
 */
package com.albelor.cloud.aws.presenter;

public interface IRegion extends IElement {
    public String getRegionName();
    public IEC2Service getEC2Service();
    public IInstanceRoot getInstanceRoot();
    public IStorageRoot getStorageRoot();
    public IBackupManagement getBackupManagement();
    public ICloudResourceManager getCloudResourceManager();
}
