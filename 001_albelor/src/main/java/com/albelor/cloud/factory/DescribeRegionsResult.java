package com.albelor.cloud.factory;

import com.albelor.cloud.bean.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the regions found. getRegions returns the live list, which execute appends to.
 */
public class DescribeRegionsResult extends CloudResult {

	private List<Region> regions = new ArrayList<Region>();

	public List<Region> getRegions() {
		return regions;
	}

	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}
}
