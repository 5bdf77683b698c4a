/*
 * A dialog that lists the storage volumes attached to one instance and lets the user pick one or
 * more to detach. createDialogArea shows the instance's availability zone and id as read-only
 * text. It calls update on the instance and on its region's storage root, then fills the table
 * with only the storages whose id appears as a volume id in the instance's block device mappings.
 * A table selection listener keeps the volumes list in step with the selected rows. okPressed
 * refuses an empty selection or a root device and otherwise closes with OK, after which getVolumes
 * gives the chosen storage ids.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.BlockDeviceMapping;
import com.albelor.cloud.aws.presenter.IInstance;
import com.albelor.cloud.aws.presenter.IStorage;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class DetachInstanceDialog extends Dialog {

	/**
	 * Three bundles serve different text: dialog_name gives the shell title, dialog_label gives
	 * the widget labels and column headers, and messages gives the error text shown by okPressed.
	 */
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
		
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
		
	private MessageManager bundle_messages = MessageManager.getInstance("messages");
	
	private IInstance instance;
	/**
	 * Storages currently selected in the table. The selection listener rebuilds it on each
	 * selection event, okPressed checks it, and getVolumes maps it to ids. It starts empty, so
	 * pressing OK before selecting anything is refused.
	 */
	private List<IStorage> volumes = new ArrayList<>();

	private Table table;
	private TableViewer tableViewer;
	private Text availabilityZone;
	private Text instanceName;

	public DetachInstanceDialog(Shell parentShell, IInstance instance) {
		super(parentShell);
		this.instance = instance;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);	
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		GridLayout gl_container = new GridLayout(2, false);
		container.setLayout(gl_container);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		// The container asks for 614 pixels of width, while getInitialSize fixes the shell at 640
		// by 480.
		gd_container.widthHint = 614;
		container.setLayoutData(gd_container);

		Label lblAvailabilityZone = new Label(container, SWT.NONE);
		lblAvailabilityZone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAvailabilityZone.setText(bundle_dialog_label.getString("dialog.detach_instance.availability_zone_title"));

		availabilityZone = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		availabilityZone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		availabilityZone.setText(instance.getAvailabilityZone());
		
		Label lblInstance = new Label(container, SWT.NONE);
		lblInstance.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblInstance.setText(bundle_dialog_label.getString("dialog.detach_instance.instance_title"));
		
		instanceName = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		instanceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		instanceName.setText(instance.getInstanceId());
		
		// MULTI lets several rows be selected at once, so one OK can detach more than one volume.
		table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		TableColumn tblclmnVolumeId = new TableColumn(table, SWT.NONE);
		tblclmnVolumeId.setWidth(90);
		tblclmnVolumeId.setText(bundle_dialog_label.getString("dialog.detach_instance.column.volume_id"));

		TableColumn tableColumn_6 = new TableColumn(table, SWT.NONE);
		tableColumn_6.setWidth(70);
		tableColumn_6.setText(bundle_dialog_label.getString("dialog.detach_instance.column.volume_name"));

		TableColumn tableColumn = new TableColumn(table, SWT.NONE);
		tableColumn.setWidth(70);
		tableColumn.setText(bundle_dialog_label.getString("dialog.detach_instance.column.type"));

		TableColumn tableColumn_1 = new TableColumn(table, SWT.NONE);
		tableColumn_1.setWidth(70);
		tableColumn_1.setText(bundle_dialog_label.getString("dialog.detach_instance.column.device"));

		TableColumn tableColumn_2 = new TableColumn(table, SWT.NONE);
		tableColumn_2.setWidth(70);
		tableColumn_2.setText(bundle_dialog_label.getString("dialog.detach_instance.column.snapshot_id"));

		TableColumn tableColumn_3 = new TableColumn(table, SWT.NONE);
		tableColumn_3.setWidth(70);
		tableColumn_3.setText(bundle_dialog_label.getString("dialog.detach_instance.column.size"));

		TableColumn tableColumn_4 = new TableColumn(table, SWT.NONE);
		tableColumn_4.setWidth(70);
		tableColumn_4.setText(bundle_dialog_label.getString("dialog.detach_instance.column.volume_type"));
		TableColumn tableColumn_5 = new TableColumn(table, SWT.NONE);
		tableColumn_5.setWidth(70);
		tableColumn_5.setText(bundle_dialog_label.getString("dialog.detach_instance.column.iops"));

		tableViewer = new TableViewer(table);
		VolumeProvider vp = new VolumeProvider();
		tableViewer.setContentProvider(vp.getVolumeContentProvider());
		// Both update calls run before the block device mappings and the storage list are read, so
		// the filter below works on what they leave behind.
		instance.update();
		instance.getRegion().getStorageRoot().update();
		// Keep only the storages attached to this instance
		List<IStorage> storages = new ArrayList<>();
		// Each storage from the region is kept if any mapping's volume id equals its storage id.
		// The break adds it once even if two mappings name it. For example, with storages vol-1,
		// vol-2 and vol-3 and mappings for vol-3 and vol-1, the table gets vol-1 then vol-3, in
		// the storage root's order.
		for (IStorage s : instance.getRegion().getStorageRoot().getStorages()) {
			for (BlockDeviceMapping d : instance.getBlockDeviceMappings()) {
				if (d.getVolumeId().equals(s.getStorageId())) {
					storages.add(s);
					break;
				}
			}	
		}
		tableViewer.setInput(storages);
		tableViewer.setLabelProvider(vp.getVolumeLabelProvider());

		table.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The list is cleared and refilled from the table's whole current selection, so
				// deselected rows drop out instead of piling up. Each item's data is the viewer
				// element, an IStorage from the filtered list, which is why the cast holds.
				volumes.clear();
				for(TableItem ti : table.getSelection()) {
					volumes.add((IStorage)ti.getData());
				}
			}
		});
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is the default, so pressing Enter does not trigger OK.
		createButton(parent, OK, IDialogConstants.OK_LABEL, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 480);
	}

	@Override
	protected void okPressed() {
		// With nothing selected an error is shown and the dialog stays open, so the return code is
		// left unset.
		if (volumes.isEmpty()) {
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.must_fully_input"));
			return;
		}
	
		// The root volume must not be detached
		Pattern p = Pattern.compile("/dev/sda.*");
		Boolean b = false;
		for (IStorage vol : volumes) {
			if (p.matcher(vol.getStorageAttachment().getDevice()).find()) {
				b = true;
				break;
			}
		}
		
		if (b) {
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.can_not_root_volume"));
			return;
		}
		
		// The return code is set to OK before close, and the caller reads getVolumes afterwards.
		setReturnCode(OK);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("detach_storage"));
	}

	/**
	 * Builds a new list of storage ids in the same order as the table selection. It is empty only
	 * if no row was ever selected.
	 */
	public List<String> getVolumes() {
		List<String> storageIds = new ArrayList<>();
		for (IStorage storage : volumes) {
			storageIds.add(storage.getStorageId());
		}
		return storageIds;
	}

}
