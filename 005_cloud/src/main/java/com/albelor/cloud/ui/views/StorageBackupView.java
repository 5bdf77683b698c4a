/*
 * Lists the storage backups of every EC2 region in one table with a single snapshot id column, one
 * backup root per region taken from its backup management.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.IRegion;
import com.albelor.cloud.aws.presenter.IStorageBackup;
import com.albelor.cloud.aws.presenter.IStorageBackupRoot;

/**
 * The storage backups (snapshots) of every region, one per row.
 */
public class StorageBackupView extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.StorageBackupView";

	@Override
	protected String[] getColumnKeys() {
		return new String[] {"views.storage_backups.column.snapshot_id"};
	}

	@Override
	protected IElement[] getRoots() {
		IRegion[] regions = getRegions();
		IElement[] roots = new IElement[regions.length];
		for (int i = 0; i < regions.length; i++) {
			roots[i] = regions[i].getBackupManagement().getStorageBackupRoot();
		}
		return roots;
	}

	@Override
	protected Object[] getElements(IElement root) {
		return ((IStorageBackupRoot) root).getStorageBackups();
	}

	@Override
	protected String getColumnText(Object element, int columnIndex) {
		// With one column the index is ignored and every cell is the snapshot id; a null id shows
		// as empty, because TableViewBase maps null to "".
		return ((IStorageBackup) element).getSnapshotId();
	}
}
