/*
 * Mutable description of a security group. The inbound rules are held in a list that starts empty,
 * and the scalar fields start null.
 */
package com.albelor.cloud.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A security group of a region with its inbound rules.
 */
public class SecurityGroup {
	private String region;
	private String groupId;
	private String groupName;
	private String description;
	/**
	 * Null unless set.
	 */
	private String vpcId;
	/**
	 * Starts as an empty list, and the getter returns this same list, so callers can add rules in
	 * place; setIpPermissions replaces it entirely.
	 */
	private List<IpPermission> ipPermissions = new ArrayList<>();

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVpcId() {
		return vpcId;
	}

	public void setVpcId(String vpcId) {
		this.vpcId = vpcId;
	}

	public List<IpPermission> getIpPermissions() {
		return ipPermissions;
	}

	public void setIpPermissions(List<IpPermission> ipPermissions) {
		this.ipPermissions = ipPermissions;
	}
}
