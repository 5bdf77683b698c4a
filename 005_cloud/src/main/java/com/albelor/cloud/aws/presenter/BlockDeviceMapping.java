package com.albelor.cloud.aws.presenter;

/**
 * A volume mapped to a device of an instance.
 */
public class BlockDeviceMapping {
	private String volumeId;

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
}
