package com.albelor.cloud.factory;

import com.albelor.cloud.bean.GroupIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the securityGroups found. getSecurityGroups returns the live list, which execute appends to.
 */
public class DescribeGroupIdentifierResult extends CloudResult {

	private List<GroupIdentifier> securityGroups = new ArrayList<GroupIdentifier>();

	public List<GroupIdentifier> getSecurityGroups() {
		return securityGroups;
	}

	public void setSecurityGroups(List<GroupIdentifier> securityGroups) {
		this.securityGroups = securityGroups;
	}
}
