package com.albelor.cloud.aws.presenter;

import com.albelor.cloud.commons.util.MessageManager;

/**
 * The security groups of one region. The manager offers no security-group operation, so each one
 * fails with a CloudModelException whose message tells the user so.
 */
public class NetworkSecurityRoot extends Element implements INetworkSecurityRoot {
	private Region region;

	public NetworkSecurityRoot(Region region) {
		this.region = region;
	}

	@Override
	public ISecurityGroup getSecurityGroup(String id) {
		throw unsupported();
	}

	@Override
	public ISecurityGroup[] getSecurityGroups() {
		throw unsupported();
	}

	@Override
	public Region getRegion() {
		return region;
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return region.getCloudResourceManager();
	}

	@Override
	public ISecurityGroup createSecurityGroup(CreateSecurityGroupRequest request) {
		throw unsupported();
	}

	@Override
	public void deleteSecurityGroup(String id) {
		throw unsupported();
	}

	@Override
	public IIpPermission authorizeIpPermission(AuthorizeIpPermissionRequest request) {
		throw unsupported();
	}

	@Override
	public void revokeIpPermission(IIpPermission ipPermission) {
		throw unsupported();
	}

	private static CloudModelException unsupported() {
		return new CloudModelException(MessageManager.getInstance("messages").getString("model.error.security_group_unsupported"),
				"NetworkSecurityRoot.Unsupported");
	}
}
