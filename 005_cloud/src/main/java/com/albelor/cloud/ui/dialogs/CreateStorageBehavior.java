package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.IRegion;

import org.eclipse.swt.widgets.Combo;

/**
 * Fills the region and zone choices of the create storage dialog: the regions of the EC2 service,
 * each item's data its region name, and selects the input's region and zone where given.
 */
public class CreateStorageBehavior {
	private CreateStorageDialog.Model input;

	public void setInput(CreateStorageDialog.Model input) {
		this.input = input;
	}

	public void setupRegion(Combo region) {
		setupRegion(region, input != null ? input.region : null);
	}

	/**
	 * Fills a region combo of a dialog with the regions of the EC2 service, each item's data its
	 * region name, and selects regionName, or the first region when it is null or not listed.
	 */
	public static void setupRegion(Combo region, String regionName) {
		for (IRegion r : Activator.getDefault().getCloudManager().getInventory().getFolder(IEC2Service.class).getRegions()) {
			region.add(r.getRegionName());
			region.setData(r.getRegionName(), r.getRegionName());
		}
		int index = regionName != null ? region.indexOf(regionName) : 0;
		region.select(Math.max(index, 0));
	}

	/**
	 * Called once the zones of the selected region are listed.
	 */
	public void setupAvailabilityZone(Combo availabilityZone) {
		if (input != null && input.getAvailabilityZone() != null) {
			availabilityZone.select(Math.max(availabilityZone.indexOf(input.getAvailabilityZone()), 0));
		}
	}
}
