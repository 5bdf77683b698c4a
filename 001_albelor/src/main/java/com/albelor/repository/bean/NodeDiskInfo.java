/*
 * Holds one disk of a node, one row of repository_node_disk. RepositoryControllerBean.getNode
 * builds one per row in device_index order, and storeDisks writes each back under the node's
 * facility ID.
 */
package com.albelor.repository.bean;

/**
 * A disk device of a node.
 */
public class NodeDiskInfo {
	/**
	 * Integer, not int, so a NULL device_index read through getObject stays null; storeDisks binds
	 * it with setObject and Types.INTEGER.
	 */
	private Integer deviceIndex;
	private String deviceType;
	private String deviceName;
	private String deviceDisplayName;
	/**
	 * The size number alone; its unit is the separate deviceSizeUnit text, and it is likewise an
	 * Integer that may be null.
	 */
	private Integer deviceSize;
	private String deviceSizeUnit;
	private String deviceDescription;

	public Integer getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(Integer deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceDisplayName() {
		return deviceDisplayName;
	}
	public void setDeviceDisplayName(String deviceDisplayName) {
		this.deviceDisplayName = deviceDisplayName;
	}
	public Integer getDeviceSize() {
		return deviceSize;
	}
	public void setDeviceSize(Integer deviceSize) {
		this.deviceSize = deviceSize;
	}
	public String getDeviceSizeUnit() {
		return deviceSizeUnit;
	}
	public void setDeviceSizeUnit(String deviceSizeUnit) {
		this.deviceSizeUnit = deviceSizeUnit;
	}
	public String getDeviceDescription() {
		return deviceDescription;
	}
	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}
}
