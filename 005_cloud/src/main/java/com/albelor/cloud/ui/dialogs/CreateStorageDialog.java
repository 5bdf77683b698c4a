package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.CreateStorageRequest;
import com.albelor.cloud.aws.resources.AvailabilityZone;
import com.albelor.cloud.aws.resources.CloudResourceProvider;
import com.albelor.cloud.commons.util.ControlUtil;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Asks for a new storage: region, zone, name, kind (volume type), size in GiB and IOPS. The
 * behavior fills the region choices; the zones follow the region through the provider. After OK,
 * getOutput returns the request.
 */
public class CreateStorageDialog extends Dialog {
	/**
	 * The request the dialog is prefilled from and returns.
	 */
	public static class Model extends CreateStorageRequest {
	}

	/**
	 * The volume types offered as the storage kind.
	 */
	private static final String[] STORAGE_KINDS = {"standard", "gp2", "io1"};

	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	private Combo cmbRegion;
	private Combo cmbAvailabilityZone;
	private Text txtStorageName;
	private Combo cmbStorageKind;
	private Text txtStorageSize;
	private Text txtIops;

	private CloudResourceProvider provider;
	private CreateStorageBehavior behavior = new CreateStorageBehavior();
	private Model input;
	private Model output = new Model();

	public CreateStorageDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.horizontalSpacing = 16;
		gl_container.verticalSpacing = 9;
		container.setLayout(gl_container);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 614;
		container.setLayoutData(gd_container);

		cmbRegion = new Combo(newLabel(container, "region_title"), SWT.READ_ONLY);
		cmbAvailabilityZone = new Combo(newLabel(container, "availability_zone_title"), SWT.READ_ONLY);
		txtStorageName = new Text(newLabel(container, "storage_name_title"), SWT.BORDER);
		cmbStorageKind = new Combo(newLabel(container, "storage_kind_title"), SWT.READ_ONLY);
		txtStorageSize = new Text(newLabel(container, "storage_size_title"), SWT.BORDER);
		txtIops = new Text(newLabel(container, "iops_title"), SWT.BORDER);
		for (Control control : new Control[] {cmbRegion, cmbAvailabilityZone, txtStorageName, cmbStorageKind, txtStorageSize, txtIops}) {
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		cmbStorageKind.setItems(STORAGE_KINDS);
		cmbStorageKind.select(0);

		// The zones are those of the selected region, listed again whenever it changes.
		cmbRegion.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateAvailabilityZones();
			}
		});
		behavior.setInput(input);
		behavior.setupRegion(cmbRegion);
		updateAvailabilityZones();
		behavior.setupAvailabilityZone(cmbAvailabilityZone);

		ControlUtil.setRequired(new Control[] {txtStorageSize});

		return area;
	}

	/**
	 * Adds the title of the next field to the two-column grid.
	 *
	 * @return the container, for the field that follows
	 */
	private Composite newLabel(Composite container, String key) {
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(bundle_dialog_label.getString("dialog.create_storage." + key));
		return container;
	}

	private void updateAvailabilityZones() {
		cmbAvailabilityZone.removeAll();
		for (AvailabilityZone az : provider.getAvailabilityZones((String) cmbRegion.getData(cmbRegion.getText()))) {
			cmbAvailabilityZone.add(az.getZoneName());
		}
		cmbAvailabilityZone.select(0);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 420);
	}

	/**
	 * Region, zone and size are required; size and IOPS must be numbers. On failure the dialog
	 * stays open.
	 */
	@Override
	protected void okPressed() {
		if ("".equals(cmbRegion.getText()) || "".equals(cmbAvailabilityZone.getText())
				|| !txtStorageSize.getText().matches("[0-9]+") || !txtIops.getText().matches("[0-9]*")) {
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.must_fully_input"));
			return;
		}
		output.storageSize = Integer.valueOf(txtStorageSize.getText());
		output.iops = "".equals(txtIops.getText()) ? null : Integer.valueOf(txtIops.getText());
		output.region = (String) cmbRegion.getData(cmbRegion.getText());
		output.setAvailabilityZone(cmbAvailabilityZone.getText());
		output.storageName = "".equals(txtStorageName.getText()) ? null : txtStorageName.getText();
		output.storageKind = cmbStorageKind.getText();
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("create_storage"));
	}

	/**
	 * The region and zone to preselect. Call before open.
	 */
	public void setInput(Model input) {
		this.input = input;
	}

	public Model getOutput() {
		return output;
	}

	/**
	 * Must be set before open: the zones are read through it.
	 */
	public void setCloudInfoProvider(CloudResourceProvider provider) {
		this.provider = provider;
	}

	public void setBehavior(CreateStorageBehavior behavior) {
		this.behavior = behavior;
	}
}
