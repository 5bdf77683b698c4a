/*
 * Per-account entry point to identity management, the HinemosService and the inventory;
 * getInventory can fail on a missing cloud user or an invalid access key.
 */
package com.albelor.cloud.aws.presenter;

public interface ICloudResourceManager extends IElement {
    public String getAccountName();
    public IIdentityManagement getIdentityManagement();
    public IHinemosService getHinemosService();
    public IInventory getInventory() throws NotFoundCloudUserException, InvalidAccessKeyException ;
}
