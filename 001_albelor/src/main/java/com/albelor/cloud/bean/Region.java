/*
 * Single mutable name field, null until set.
 */
package com.albelor.cloud.bean;

/**
 * A region, by name.
 */
public class Region {
	private String regionName;

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
}
