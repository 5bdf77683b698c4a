/*
 * Lists the instances of every EC2 region in one table: one instance root per region, whose
 * instances TableViewBase flattens into rows in region order.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.IInstance;
import com.albelor.cloud.aws.presenter.IInstanceRoot;
import com.albelor.cloud.aws.presenter.IRegion;

/**
 * The instances of every region, one per row. Its selection holds IInstance elements only, as the
 * instance actions expect.
 */
public class InstancesView extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.InstancesView";

	@Override
	protected String[] getColumnKeys() {
		return new String[] {"views.instances.column.region", "views.instances.column.instance_id",
				"views.instances.column.availability_zone", "views.instances.column.regist_state"};
	}

	@Override
	protected IElement[] getRoots() {
		IRegion[] regions = getRegions();
		IElement[] roots = new IElement[regions.length];
		for (int i = 0; i < regions.length; i++) {
			roots[i] = regions[i].getInstanceRoot();
		}
		return roots;
	}

	@Override
	protected Object[] getElements(IElement root) {
		return ((IInstanceRoot) root).getInstances();
	}

	@Override
	protected String getColumnText(Object element, int columnIndex) {
		IInstance instance = (IInstance) element;
		switch (columnIndex) {
		case 0:
			// The region column is read from the instance itself, not from the root that listed
			// it.
			return instance.getRegion().getRegionName();
		case 1:
			return instance.getInstanceId();
		case 2:
			return instance.getAvailabilityZone();
		default:
			// Index 3 and any higher index show the regist state as text, via String.valueOf.
			return String.valueOf(instance.getRegistState());
		}
	}
}
