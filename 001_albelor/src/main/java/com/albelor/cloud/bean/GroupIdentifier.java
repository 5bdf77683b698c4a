/*
 * Serializable pair of strings with getters and setters; both fields start null.
 */
package com.albelor.cloud.bean;

import java.io.Serializable;

/**
 * A security group of an instance: its id and name.
 */
public class GroupIdentifier implements Serializable {
	/**
	 * Fixed serialization version; changing it breaks reading earlier serialized forms.
	 */
	private static final long serialVersionUID = -4170416457785436213L;

	private String groupId;
	private String groupName;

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
}
