package com.albelor.cloud.ui.views;

import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.IRegion;
import com.albelor.cloud.aws.presenter.IScope;
import com.albelor.cloud.aws.presenter.IStorage;
import com.albelor.cloud.aws.presenter.IStorageRoot;

/**
 * The storages (volumes) of every region, one per row. The zone that a new storage is made in by
 * default follows the selection of the scope view, as its region does.
 */
public class StoragesView2 extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.StoragesView2";

	@Override
	protected String[] getColumnKeys() {
		return new String[] {"views.storages.column.storage_id", "views.storages.column.device"};
	}

	@Override
	protected IElement[] getRoots() {
		IRegion[] regions = getRegions();
		IElement[] roots = new IElement[regions.length];
		for (int i = 0; i < regions.length; i++) {
			roots[i] = regions[i].getStorageRoot();
		}
		return roots;
	}

	@Override
	protected Object[] getElements(IElement root) {
		return ((IStorageRoot) root).getStorages();
	}

	@Override
	protected String getColumnText(Object element, int columnIndex) {
		IStorage storage = (IStorage) element;
		if (columnIndex == 0) {
			return storage.getStorageId();
		}
		return storage.getStorageAttachment() != null ? storage.getStorageAttachment().getDevice() : null;
	}

	/**
	 * The name of the selected zone scope (its facility id), or null when no zone is selected.
	 */
	public String getActiveZone() {
		if (activeScope == null || activeScope.getScopeType() != IScope.ScopeType.availabilityZone) {
			return null;
		}
		return activeScope.getFacilityId();
	}
}
