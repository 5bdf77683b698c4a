package com.albelor.cloud.factory;

import com.albelor.cloud.bean.AvailabilityZone;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the availabilityZones found. getAvailabilityZones returns the live list, which execute appends to.
 */
public class DescribeAvailabilityZonesResult extends CloudResult {

	private List<AvailabilityZone> availabilityZones = new ArrayList<AvailabilityZone>();

	public List<AvailabilityZone> getAvailabilityZones() {
		return availabilityZones;
	}

	public void setAvailabilityZones(List<AvailabilityZone> availabilityZones) {
		this.availabilityZones = availabilityZones;
	}
}
