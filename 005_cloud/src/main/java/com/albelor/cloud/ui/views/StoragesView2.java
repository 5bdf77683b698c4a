package com.albelor.cloud.ui.views;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.INode;
import com.albelor.cloud.aws.presenter.IRegion;
import com.albelor.cloud.aws.presenter.IScope;
import com.albelor.cloud.aws.presenter.IStorage;
import com.albelor.cloud.aws.presenter.IStorageRoot;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The storages (volumes) of every region, one per row. The region and zone that a new storage is
 * made in by default follow the selection of the scope view: a region scope, a zone scope or a
 * node (whose zone counts).
 */
public class StoragesView2 extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.StoragesView2";

	/**
	 * The scope last selected in the scope view, null when something else is selected.
	 */
	private IScope activeScope;

	private ISelectionListener scopeListener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof INode) {
				element = ((INode) element).getParent();
			}
			activeScope = element instanceof IScope ? (IScope) element : null;
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getSite().getPage().addSelectionListener(ScopeView.Id, scopeListener);
	}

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
	 * The region of the selected region or zone scope (a region scope's facility id is its region
	 * name), or null when neither is selected.
	 */
	public IRegion getActiveRegion() {
		if (activeScope == null || activeScope.getScopeType() == IScope.ScopeType.root) {
			return null;
		}
		IScope regionScope = activeScope.getScopeType() == IScope.ScopeType.region ? activeScope : activeScope.getParent();
		return Activator.getDefault().getCloudManager().getInventory().getFolder(IEC2Service.class).getRegion(regionScope.getFacilityId());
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

	@Override
	public void dispose() {
		getSite().getPage().removeSelectionListener(ScopeView.Id, scopeListener);
		super.dispose();
	}
}
