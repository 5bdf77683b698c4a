/*
 * Shows the properties of the identity selected in the users view as title and value rows in a
 * two-column table, and keeps those rows current. The part listens to the page's selection from
 * the users view. show moves the property observer from the old identity to the new one and sets
 * the fixed property keys as the viewer's input. The label provider reads each value directly from
 * the shown identity, so a property change only needs a label refresh, which is posted to the
 * display's thread. dispose removes the selection listener and the observer that the part added.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.aws.presenter.AllPropertyObserver;
import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.IIdentity;
import com.albelor.cloud.aws.presenter.PropertyId2;
import com.albelor.cloud.commons.util.MessageManager;

import java.util.EventObject;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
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
 * The properties of the identity selected in the users view, one per row: its title and its
 * value. An observer on the shown identity refreshes the rows when a property changes.
 */
public class UserDetailView extends ViewPart {
	public static final String Id = "com.albelor.cloud.ui.views.UserDetailView";

	/**
	 * The property rows, by the keys of their titles in the "messages" bundle.
	 */
	private static final String[] properties = {"name", "id", "description", "access_key", "manager_user_id",
			"reg_date", "reg_user", "update_date", "update_user"};

	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	/**
	 * The input stays the same array of keys when a property changes, so refresh(true) is needed
	 * to recompute the labels of the existing rows, not just to add or remove rows.
	 */
	private Runnable refreshness = new Runnable() {
		@Override
		public void run() {
			tableViewer.refresh(true);
		}
	};

	private AllPropertyObserver identityObserver = new AllPropertyObserver() {
		@Override
		public void propertyChanged(PropertyId2<?> property, EventObject event) {
			// asyncExec runs the refresh on the display's thread, where widget calls must run,
			// whatever thread reports the change.
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};

	/**
	 * Shows the selected identity; anything else selected leaves the rows empty.
	 */
	private ISelectionListener usersListener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			// The cast expects the users view to provide a structured selection. When several
			// elements are selected, only the first is shown.
			Object element = ((IStructuredSelection) selection).getFirstElement();
			show(element instanceof IIdentity ? (IIdentity) element : null);
		}
	};

	private IIdentity identity;
	private TableViewer tableViewer;

	@Override
	public void createPartControl(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String key : new String[] {"views.user_detail.column.property", "views.user_detail.column.value"}) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(160);
			column.setText(bundle_messages.getString(key));
		}
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new PropertyLabelProvider());
		// The listener is added only after the viewer exists, because show uses tableViewer.
		// Scoping it to UsersView.Id means selections in other parts never change the rows.
		getSite().getPage().addSelectionListener(UsersView.Id, usersListener);
	}

	/**
	 * The old observer is removed before the reference is replaced, otherwise the previous
	 * identity would keep triggering refreshes. Passing null clears the table. The input is
	 * non-empty only while identity is non-null, because the label provider dereferences identity.
	 */
	private void show(IIdentity newIdentity) {
		if (identity != null) {
			identity.removePropertyObserver2(IElement.allProperty, identityObserver);
		}
		identity = newIdentity;
		if (identity != null) {
			identity.addPropertyObserver2(IElement.allProperty, identityObserver);
		}
		tableViewer.setInput(identity != null ? properties : new String[0]);
	}

	@Override
	public void setFocus() {
		tableViewer.getTable().setFocus();
	}

	@Override
	public void dispose() {
		// Removes the same listener and observer that createPartControl and show added, so neither
		// outlives the part.
		getSite().getPage().removeSelectionListener(UsersView.Id, usersListener);
		if (identity != null) {
			identity.removePropertyObserver2(IElement.allProperty, identityObserver);
		}
		super.dispose();
	}

	private class PropertyLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column 0 is the title, read from the bundle with the prefix added. For example,
			// "reg_date" is looked up as "views.user_detail.reg_date".
			String property = (String) element;
			if (columnIndex == 0) {
				return bundle_messages.getString("views.user_detail." + property);
			}
			Object value;
			// The default case serves "update_user". Any key not listed in the cases would also
			// show the update user.
			switch (property) {
			case "name":
				value = identity.getName();
				break;
			case "id":
				value = identity.getId();
				break;
			case "description":
				value = identity.getDescription();
				break;
			case "access_key":
				// The access key object may be null, in which case the value cell stays empty.
				value = identity.getAccessKey() != null ? identity.getAccessKey().getAccessKey() : null;
				break;
			case "manager_user_id":
				value = identity.getHinemosUserId();
				break;
			case "reg_date":
				value = identity.getRegDate();
				break;
			case "reg_user":
				value = identity.getRegUser();
				break;
			case "update_date":
				value = identity.getUpdateDate();
				break;
			default:
				value = identity.getUpdateUser();
			}
			// A null value is shown as an empty string. Any other value, such as a date, is shown
			// by its toString.
			return value != null ? value.toString() : "";
		}
	}
}
