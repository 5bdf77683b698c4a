/*
 * Lists the instance backups of every EC2 region in one table. It takes one backup root per region
 * from that region's backup management, and TableViewBase flattens each root's backups into rows.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.IInstanceBackup;
import com.albelor.cloud.aws.presenter.IInstanceBackupRoot;
import com.albelor.cloud.aws.presenter.IRegion;

/**
 * The instance backups (images) of every region, one per row.
 */
public class InstanceBackupView extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.InstanceBackupView";

	@Override
	protected String[] getColumnKeys() {
		return new String[] {"views.instance_backups.column.image_id", "views.instance_backups.column.image_name",
				"views.instance_backups.column.region", "views.instance_backups.column.instance_id",
				"views.instance_backups.column.facility_id", "views.instance_backups.column.exist_status"};
	}

	@Override
	protected IElement[] getRoots() {
		// There is one root per region, in region order, so the rows come grouped by region.
		IRegion[] regions = getRegions();
		IElement[] roots = new IElement[regions.length];
		for (int i = 0; i < regions.length; i++) {
			roots[i] = regions[i].getBackupManagement().getInstanceBackupRoot();
		}
		return roots;
	}

	@Override
	protected Object[] getElements(IElement root) {
		return ((IInstanceBackupRoot) root).getInstanceBackups();
	}

	@Override
	protected String getColumnText(Object element, int columnIndex) {
		IInstanceBackup backup = (IInstanceBackup) element;
		switch (columnIndex) {
		case 0:
			return backup.getImageId();
		case 1:
			return backup.getImageName();
		case 2:
			return backup.getRegion();
		case 3:
			return backup.getInstanceId();
		case 4:
			return backup.getFacilityId();
		default:
			// Index 5 and any higher index land here; String.valueOf turns the status into text.
			return String.valueOf(backup.getExistsStatus());
		}
	}
}
