/*
 * Builds the dialog that attaches a storage to an instance. It shows the instance's zone and id
 * read-only, offers every AvailableDevice value as the device, and lists a refreshed set of the
 * region's storages. That set is filtered to those that have no attachment and share the
 * instance's zone. On OK it checks for a selected storage and a device, then copies the storage id
 * and device text into fields before closing. Callers read those fields with getStorageId and
 * getDeviceName once open has returned OK.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.IInstance;
import com.albelor.cloud.aws.presenter.IStorage;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Lists the storages of the instance's zone that are attached to no instance, and a device to
 * attach one under. OK closes only when a storage and a device are chosen; getStorageId and
 * getDeviceName then return them.
 */
public class AttachInstanceDialog extends Dialog {
	/**
	 * Shared bundles from MessageManager, cached by name, used for the title, the labels and the
	 * error text.
	 */
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	private IInstance instance;

	private TableViewer tableViewer;
	private Combo cmbDevice;

	/**
	 * Both stay null unless OK passes its check, so a Cancel leaves them null.
	 */
	private String storageId;
	private String deviceName;

	public AttachInstanceDialog(Shell parentShell, IInstance instance) {
		super(parentShell);
		this.instance = instance;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		container.setLayout(new GridLayout(2, false));
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 614;
		container.setLayoutData(gd_container);

		Label lblAvailabilityZone = new Label(container, SWT.NONE);
		lblAvailabilityZone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAvailabilityZone.setText(bundle_dialog_label.getString("dialog.attach_instance.availability_zone_title"));

		Text availabilityZone = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		availabilityZone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// SWT's setText throws on null, so the instance must have a zone and an id before the
		// dialog opens.
		availabilityZone.setText(instance.getAvailabilityZone());

		Label lblInstance = new Label(container, SWT.NONE);
		lblInstance.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblInstance.setText(bundle_dialog_label.getString("dialog.attach_instance.instance_title"));

		Text instanceName = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		instanceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		instanceName.setText(instance.getInstanceId());

		Label lblDevice = new Label(container, SWT.NONE);
		lblDevice.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDevice.setText(bundle_dialog_label.getString("dialog.attach_instance.device_title"));

		cmbDevice = new Combo(container, SWT.READ_ONLY);
		cmbDevice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The combo is read-only, so only these device names can be chosen.
		for (AvailableDevice device : AvailableDevice.values()) {
			cmbDevice.add(device.toString());
		}
		// Selecting the first device means the combo is normally not empty, so OK then needs only
		// a table selection.
		cmbDevice.select(0);

		// SINGLE selection means getFirstElement in okPressed is the one chosen storage.
		Table table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		TableColumn tblclmnVolumeId = new TableColumn(table, SWT.NONE);
		tblclmnVolumeId.setWidth(200);
		tblclmnVolumeId.setText(bundle_dialog_label.getString("dialog.attach_instance.column.volume_id"));

		tableViewer = new TableViewer(table);
		VolumeProvider vp = new VolumeProvider();
		tableViewer.setContentProvider(vp.getVolumeContentProvider());
		tableViewer.setLabelProvider(vp.getVolumeLabelProvider());
		// Only the storages of the instance's zone that are attached to no instance can be attached.
		instance.getRegion().getStorageRoot().update();
		List<IStorage> storages = new ArrayList<>();
		for (IStorage s : instance.getRegion().getStorageRoot().getStorages()) {
			// equals is called on the instance's zone, so a storage with a null zone is just left
			// out.
			if (s.getStorageAttachment() == null && instance.getAvailabilityZone().equals(s.getAvailabilityZone())) {
				storages.add(s);
			}
		}
		// The viewer is given a new list, so later refreshes of the storage root don't change what
		// is shown.
		tableViewer.setInput(storages);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 480);
	}

	@Override
	protected void okPressed() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		// On a failed check the error is shown and the method returns without closing, so the user
		// can fix the choice.
		if (selection.isEmpty() || "".equals(cmbDevice.getText())) {
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.must_fully_input"));
			return;
		}
		// Copied before close(), because the getters must still work after the widgets are
		// disposed.
		storageId = ((IStorage) selection.getFirstElement()).getStorageId();
		deviceName = cmbDevice.getText();
		// The return code is set before close, so open returns OK_ID to the caller.
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("attach_storage"));
	}

	public String getStorageId() {
		return storageId;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
