/*
 * Holds one mapping as plain serializable fields with no checks. The no-argument constructor plus
 * setters builds the same state as the three-argument constructor.
 */
package com.albelor.cloud.bean;

import java.io.Serializable;

/**
 * An EBS volume mapped to a device of an instance, with the attachment status.
 */
public class BlockDeviceMapping implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized forms unreadable.
	 */
	private static final long serialVersionUID = -1985446622350981553L;

	private String volumeId;
	private String deviceName;
	private String status;

	public BlockDeviceMapping() {
	}

	/**
	 * The arguments are volume id, device name and status, in that order; all three are strings,
	 * so swapped arguments still compile.
	 */
	public BlockDeviceMapping(String volumeId, String deviceName, String status) {
		this.volumeId = volumeId;
		this.deviceName = deviceName;
		this.status = status;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
