package com.albelor.cloud.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the serviceNames found. getServiceNames returns the live list, which execute appends to.
 */
public class DescribeServiceNamesResult extends CloudResult {

	private List<String> serviceNames = new ArrayList<String>();

	public List<String> getServiceNames() {
		return serviceNames;
	}

	public void setServiceNames(List<String> serviceNames) {
		this.serviceNames = serviceNames;
	}
}
