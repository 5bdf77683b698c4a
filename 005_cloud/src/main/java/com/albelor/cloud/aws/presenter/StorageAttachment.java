package com.albelor.cloud.aws.presenter;

/**
 * The device under which a storage is attached to an instance, e.g. /dev/sdf.
 */
public class StorageAttachment {
	private String device;

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}
}
