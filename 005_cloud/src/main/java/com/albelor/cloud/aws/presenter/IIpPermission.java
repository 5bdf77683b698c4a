/*
 * One rule of a security group: protocol, port range, direction, IP range, and the referenced
 * group and user ids.
 */
package com.albelor.cloud.aws.presenter;

public interface IIpPermission extends IElement {
    public ISecurityGroup getSecurityGroup();
    public String getIpProtocol();
    public int getFromPort();
    public int getToPort();
    public String getDirectionToBound();
    public String getIpRange();
    public String getSecurityGroupId();
    public String getGroupName();
    public String getUserId();
}
