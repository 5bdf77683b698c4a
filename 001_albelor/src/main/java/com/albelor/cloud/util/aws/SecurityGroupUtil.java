/*
 * Copies one EC2 security group, as the AWS SDK returns it, field by field into a new manager
 * bean; the SDK object does not carry its region, so the caller passes it in and it is set on the
 * bean.
 */
package com.albelor.cloud.util.aws;

import com.amazonaws.services.ec2.model.IpRange;
import com.albelor.cloud.bean.IpPermission;
import com.albelor.cloud.bean.SecurityGroup;

/**
 * Turns EC2 security groups into the manager's beans.
 */
public class SecurityGroupUtil {
	/**
	 * The group of region with its id, name, description, VPC and inbound rules.
	 */
	public static SecurityGroup convertToSecrurityGroup(String region, com.amazonaws.services.ec2.model.SecurityGroup awsSg) {
		SecurityGroup sg = new SecurityGroup();
		sg.setRegion(region);
		sg.setGroupId(awsSg.getGroupId());
		sg.setGroupName(awsSg.getGroupName());
		sg.setDescription(awsSg.getDescription());
		sg.setVpcId(awsSg.getVpcId());
		// Each SDK rule becomes one bean permission with the same protocol and port range, added
		// in the order EC2 lists them.
		for (com.amazonaws.services.ec2.model.IpPermission awsPermission : awsSg.getIpPermissions()) {
			IpPermission permission = new IpPermission();
			permission.setIpProtocol(awsPermission.getIpProtocol());
			permission.setFromPort(awsPermission.getFromPort());
			permission.setToPort(awsPermission.getToPort());
			for (IpRange range : awsPermission.getIpv4Ranges()) {
				permission.getIpRanges().add(range.getCidrIp());
			}
			sg.getIpPermissions().add(permission);
		}
		return sg;
	}
}
