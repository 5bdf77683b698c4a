package com.albelor.cloud.ui.views;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.AllPropertyObserver;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.INode;
import com.albelor.cloud.aws.presenter.IRegion;
import com.albelor.cloud.aws.presenter.IScope;
import com.albelor.cloud.aws.presenter.PropertyId2;
import com.albelor.cloud.commons.util.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Base of the table views: one row per element of the presenter's roots, one column per key of
 * getColumnKeys, titled from the "messages" bundle. An observer on every root queues a refresh
 * when a property of the root changes (elements added or removed) or the root is read again, and
 * the table is the site's selection provider, so the view actions get its selection. The region that
 * a new element is made in by default follows the selection of the scope view: a region scope, a
 * zone scope or a node (whose zone counts).
 */
public abstract class TableViewBase extends ViewPart {
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	/**
	 * Always run through asyncExec, so the table is touched only on the display thread. It pushes
	 * the viewer's current selection back through the site's selection provider.
	 */
	private Runnable refreshness = new Runnable() {
		@Override
		public void run() {
			tableViewer.refresh(true);
			getSite().getSelectionProvider().setSelection(tableViewer.getSelection());
		}
	};

	/**
	 * Never touches widgets, so it can be called from any thread.
	 */
	private AllPropertyObserver rootObserver = new AllPropertyObserver() {
		@Override
		public void propertyChanged(PropertyId2<?> property, EventObject event) {
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};

	/**
	 * Queues a refresh when a root has been read again, so the rows show its elements' new values.
	 */
	private IElement.ElementListerner rootListener = new IElement.ElementListerner() {
		@Override
		public void elementUpdated(IElement.UpdateEvent event) {
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};

	/**
	 * The scope last selected in the scope view, null when something else is selected.
	 */
	protected IScope activeScope;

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

	private IElement[] roots = new IElement[0];
	private TableViewer tableViewer;

	@Override
	public void createPartControl(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String key : getColumnKeys()) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(120);
			column.setText(bundle_messages.getString(key));
		}
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				List<Object> elements = new ArrayList<>();
				for (IElement root : (IElement[]) inputElement) {
					elements.addAll(Arrays.asList(TableViewBase.this.getElements(root)));
				}
				return elements.toArray();
			}
		});
		tableViewer.setLabelProvider(new TableLabelProvider());
		getSite().setSelectionProvider(tableViewer);
		getSite().getPage().addSelectionListener(ScopeView.Id, scopeListener);

		// A failure on first load is only logged. The part still opens, with an empty table.
		try {
			roots = getRoots();
			for (IElement root : roots) {
				root.addPropertyObserver2(IElement.allProperty, rootObserver);
				root.addEventListener(IElement.UpdateEvent.getType(), rootListener);
			}
			tableViewer.setInput(roots);
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
		}
	}

	/**
	 * @return the keys of the column titles in the "messages" bundle, in column order
	 */
	protected abstract String[] getColumnKeys();

	/**
	 * @return the presenter's elements whose elements are listed; read once, when the part opens
	 */
	protected abstract IElement[] getRoots();

	protected abstract Object[] getElements(IElement root);

	protected abstract String getColumnText(Object element, int columnIndex);

	/**
	 * The regions of the EC2 service of the cloud manager.
	 */
	protected IRegion[] getRegions() {
		return Activator.getDefault().getCloudManager().getInventory().getFolder(IEC2Service.class).getRegions();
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

	@Override
	public void setFocus() {
		tableViewer.getTable().setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removeSelectionListener(ScopeView.Id, scopeListener);
		for (IElement root : roots) {
			root.removePropertyObserver2(IElement.allProperty, rootObserver);
			root.removeEventListener(IElement.UpdateEvent.getType(), rootListener);
		}
		// Hands the cloud manager back to Activator before the part itself is disposed.
		Activator.getDefault().releaseCloudManager();
		super.dispose();
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String text = TableViewBase.this.getColumnText(element, columnIndex);
			return text != null ? text : "";
		}
	}
}
