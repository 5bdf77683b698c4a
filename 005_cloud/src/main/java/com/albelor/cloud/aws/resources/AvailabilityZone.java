/*
 * A serializable holder for one availability zone's name, which the resource provider fills from
 * each web-service zone it reads.
 */
package com.albelor.cloud.aws.resources;

import java.io.Serializable;

/**
 * An availability zone of a region.
 */
public class AvailabilityZone implements Serializable {
	private static final long serialVersionUID = 6069617337419546061L;
	private String zoneName;

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
}
