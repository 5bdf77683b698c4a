package com.albelor.cloud.bean;

import java.io.Serializable;

/**
 * Node settings of a new instance: the repository node (facility) that it is registered as.
 * With replaceNode set, an existing node of that facility id is taken over.
 */
public class NodeDetail implements Serializable {
	private static final long serialVersionUID = 3375098807961689364L;

	private String facilityId;
	private String facilityName;
	private String nodeName;
	private String description;
	private Boolean replaceNode;

	public String getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}

	public String getFacilityName() {
		return facilityName;
	}

	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getReplaceNode() {
		return replaceNode;
	}

	public void setReplaceNode(Boolean replaceNode) {
		this.replaceNode = replaceNode;
	}
}
