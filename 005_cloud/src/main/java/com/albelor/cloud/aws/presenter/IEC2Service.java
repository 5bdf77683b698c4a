/*
 * Folder that lists the regions and also looks one up by region name.
 */
package com.albelor.cloud.aws.presenter;

public interface IEC2Service extends IFolder {
    public IRegion[] getRegions();
    public IRegion getRegion(String regionName);
}
