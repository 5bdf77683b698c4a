package com.albelor.cloud.bean;

/**
 * An availability zone of a region, by name.
 */
public class AvailabilityZone {
	private String zoneName;

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
}
