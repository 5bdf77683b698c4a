/*
 * A serializable holder for a security group's id, set and read through a plain getter and setter.
 */
package com.albelor.cloud.aws.resources;

import java.io.Serializable;

/**
 * A security group, by its id.
 */
public class GroupIdentifier implements Serializable {
	private static final long serialVersionUID = 8313916526802521530L;
	private String groupId;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
