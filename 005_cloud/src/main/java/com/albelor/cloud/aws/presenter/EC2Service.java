package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The EC2 regions of the manager, read on first use.
 */
public class EC2Service extends Element implements IEC2Service {
	private CloudResourceManager cm;
	private List<Region> regions;

	public EC2Service(CloudResourceManager cm) {
		this.cm = cm;
	}

	@Override
	public synchronized Region[] getRegions() {
		if (regions == null) {
			List<Region> list = new ArrayList<>();
			try {
				for (com.albelor.ws.cloud.Region region : cm.getEndpoint(CloudEndpoint.class).getAllRegion()) {
					list.add(new Region(this, region.getRegionName()));
				}
			} catch (Exception e) {
				throw new CloudModelException(e);
			}
			regions = list;
		}
		return regions.toArray(new Region[0]);
	}

	/**
	 * @return the region of that name, or null when the manager has none
	 */
	@Override
	public Region getRegion(String regionName) {
		for (Region region : getRegions()) {
			if (region.getRegionName().equals(regionName)) {
				return region;
			}
		}
		return null;
	}

	public CloudResourceManager getCloudResourceManager() {
		return cm;
	}
}
