/*
 * One security group with its id, name, network id, description and IP permission list, which it
 * can add to or remove from; observers can watch the permission collection.
 */
package com.albelor.cloud.aws.presenter;

import java.util.List;

public interface ISecurityGroup extends IElement {
    public static interface p2 {
        PropertyId2<CollectionObserver2<IIpPermission>> ipPermissions = new PropertyId2<>();
    }
    public INetworkSecurityRoot getNetworkSecurityRoot();
    public IRegion getRegion();
    public String getSecurityGroupId();
    public String getSecurityGroupName();
    public String getVpcId();
    public String getDescription();
    public List<IIpPermission> getIpPermissions();
    public ICloudResourceManager getCloudResourceManager();
    public IIpPermission authorizeIpPermission(AuthorizeIpPermissionRequest request);
    public void revokeIpPermission(IIpPermission ipPermission);
}
