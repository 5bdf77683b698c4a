/*
 * Per-region set of security groups, looked up by id or listed, and the place to create or delete
 * groups and to grant or revoke their IP permissions.
 */
package com.albelor.cloud.aws.presenter;

public interface INetworkSecurityRoot extends IElement {
    /**
     * Predicate that callers implement to select security groups.
     */
    public static interface Matcher {
        public boolean match(ISecurityGroup securityGroup);
    }

    public static interface p2 {
        PropertyId2<CollectionObserver2<ISecurityGroup>> securityGroups = new PropertyId2<>();
    }
    public ISecurityGroup getSecurityGroup(String id);
    public ISecurityGroup[] getSecurityGroups();
    public IRegion getRegion();
    public ICloudResourceManager getCloudResourceManager();
    public ISecurityGroup createSecurityGroup(CreateSecurityGroupRequest request);
    public void deleteSecurityGroup(String id);
    public IIpPermission authorizeIpPermission(AuthorizeIpPermissionRequest request);
    public void revokeIpPermission(IIpPermission ipPermission);
}
