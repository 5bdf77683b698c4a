package com.albelor.cloud.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the instanceTypes found. getInstanceTypes returns the live list, which execute appends to.
 */
public class DescribeInstaceTypesResult extends CloudResult {

	private List<String> instanceTypes = new ArrayList<String>();

	public List<String> getInstanceTypes() {
		return instanceTypes;
	}

	public void setInstanceTypes(List<String> instanceTypes) {
		this.instanceTypes = instanceTypes;
	}
}
