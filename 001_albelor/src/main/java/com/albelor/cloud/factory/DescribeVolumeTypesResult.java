package com.albelor.cloud.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the volumeTypes found. getVolumeTypes returns the live list, which execute appends to.
 */
public class DescribeVolumeTypesResult extends CloudResult {

	private List<String> volumeTypes = new ArrayList<String>();

	public List<String> getVolumeTypes() {
		return volumeTypes;
	}

	public void setVolumeTypes(List<String> volumeTypes) {
		this.volumeTypes = volumeTypes;
	}
}
