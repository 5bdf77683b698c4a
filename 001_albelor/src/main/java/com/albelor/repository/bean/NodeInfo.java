/*
 * Extends a facility with the columns of a node row of repository_facility and with the node's
 * disks. RepositoryControllerBean.setNodeColumns binds the nine string fields declared here plus
 * the facility ID in one fixed order, and storeDisks replaces the node's disk rows with
 * nodeDiskInfo.
 */
package com.albelor.repository.bean;

import java.util.ArrayList;

/**
 * A node of the repository: its facility, host name, IPv4 address, platform, the cloud resource it
 * stands for (service, region, zone and resource ID) and its disks.
 */
public class NodeInfo extends FacilityInfo {
	private String nodeName;
	private String ipAddressV4;
	private String platformFamily;
	private String cloudService;
	private String cloudRegion;
	private String cloudZone;
	private String cloudResourceId;
	private ArrayList<NodeDiskInfo> nodeDiskInfo = new ArrayList<NodeDiskInfo>();

	public NodeInfo() {
		// Makes each new NodeInfo a node (type 1), which getNode relies on since it never sets the
		// type; addNode writes type 1 itself whatever this field holds.
		setFacilityType(1);
	}

	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getIpAddressV4() {
		return ipAddressV4;
	}
	public void setIpAddressV4(String ipAddressV4) {
		this.ipAddressV4 = ipAddressV4;
	}
	public String getPlatformFamily() {
		return platformFamily;
	}
	public void setPlatformFamily(String platformFamily) {
		this.platformFamily = platformFamily;
	}
	public String getCloudService() {
		return cloudService;
	}
	public void setCloudService(String cloudService) {
		this.cloudService = cloudService;
	}
	public String getCloudRegion() {
		return cloudRegion;
	}
	public void setCloudRegion(String cloudRegion) {
		this.cloudRegion = cloudRegion;
	}
	public String getCloudZone() {
		return cloudZone;
	}
	public void setCloudZone(String cloudZone) {
		this.cloudZone = cloudZone;
	}
	public String getCloudResourceId() {
		return cloudResourceId;
	}
	public void setCloudResourceId(String cloudResourceId) {
		this.cloudResourceId = cloudResourceId;
	}
	public ArrayList<NodeDiskInfo> getNodeDiskInfo() {
		return nodeDiskInfo;
	}
	/**
	 * May be given null; storeDisks then removes the node's old disks and stores none.
	 */
	public void setNodeDiskInfo(ArrayList<NodeDiskInfo> nodeDiskInfo) {
		this.nodeDiskInfo = nodeDiskInfo;
	}
}
