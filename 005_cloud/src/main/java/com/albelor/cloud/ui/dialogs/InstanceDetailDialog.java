/*
 * Edits the detail fields of a create-instance model in a two-column form. setInput must come
 * before open, because createDialogArea fills every widget from output; a dialog never given input
 * shows the blank Model built at the field. okPressed writes the widgets back into that same
 * output object and closes with the OK code. After a cancel, output still holds the unedited copy.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.resources.CloudResourceProvider;
import com.albelor.cloud.aws.resources.GroupIdentifier;
import com.albelor.cloud.commons.util.MessageManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The detail settings of a new instance: instance type, shutdown behavior, termination
 * protection, EBS optimization, monitoring and the security groups (ids, separated by commas), in
 * the region of the create instance dialog. After OK, getOutput returns a copy of the input with
 * them set; an empty instance type leaves the manager's default.
 */
public class InstanceDetailDialog extends Dialog {
	/**
	 * Field titles come from dialog_label under the dialog.instance_detail. prefix, and the shell
	 * title comes from dialog_name.
	 */
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");

	private Text txtInstanceType;
	private Combo cmbShutdownBehavior;
	private Button btnDisableApiTermination;
	private Button btnEbsOptimized;
	private Button btnMonitoring;
	private Text txtSecurityGroups;

	/**
	 * Read by createDialogArea, written by okPressed and replaced as a whole by setInput.
	 */
	private CreateInstanceDialog.Model output = new CreateInstanceDialog.Model();

	public InstanceDetailDialog(Shell parentShell) {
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

		// Each newLabel call adds the title cell and returns the container, so the widget built on
		// it lands in the second column of the same row; the rows follow the order of these calls.
		Text txtRegion = new Text(newLabel(container, "region_title"), SWT.BORDER | SWT.READ_ONLY);
		txtInstanceType = new Text(newLabel(container, "instance_type_title"), SWT.BORDER);
		cmbShutdownBehavior = new Combo(newLabel(container, "shutdown_behavior_title"), SWT.READ_ONLY);
		txtSecurityGroups = new Text(newLabel(container, "security_groups_title"), SWT.BORDER);
		btnDisableApiTermination = new Button(newLabel(container, "disable_api_termination_title"), SWT.CHECK);
		btnEbsOptimized = new Button(newLabel(container, "ebs_optimized_title"), SWT.CHECK);
		btnMonitoring = new Button(newLabel(container, "monitoring_title"), SWT.CHECK);
		// Only the text fields and the combo stretch across the second column; the check boxes
		// keep their natural width.
		for (Control control : new Control[] {txtRegion, txtInstanceType, cmbShutdownBehavior, txtSecurityGroups}) {
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		cmbShutdownBehavior.setItems(new String[] {"stop", "terminate"});

		// Shows what the input holds.
		txtRegion.setText(output.regionName != null ? output.regionName : "");
		txtInstanceType.setText(output.instanceType != null ? output.instanceType : "");
		// An unknown or null behavior falls back to the first item: String.valueOf(null) gives
		// "null", indexOf returns -1, and max(-1, 0) selects "stop".
		cmbShutdownBehavior.select(Math.max(cmbShutdownBehavior.indexOf(String.valueOf(output.instanceInitiatedShutdownBehavior)), 0));
		StringBuilder groups = new StringBuilder();
		// Joins the group ids with commas and no spaces, so ids a and b become "a,b";
		// output.securityGroups must not be null here.
		for (GroupIdentifier group : output.securityGroups) {
			groups.append(groups.length() > 0 ? "," : "").append(group.getGroupId());
		}
		txtSecurityGroups.setText(groups.toString());
		// Boolean.TRUE.equals treats a null flag as unchecked.
		btnDisableApiTermination.setSelection(Boolean.TRUE.equals(output.disableApiTermination));
		btnEbsOptimized.setSelection(Boolean.TRUE.equals(output.ebsOptimized));
		btnMonitoring.setSelection(Boolean.TRUE.equals(output.monitoring));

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
		label.setText(bundle_dialog_label.getString("dialog.instance_detail." + key));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 400);
	}

	@Override
	protected void okPressed() {
		// Only the exact empty string maps to null; text made only of spaces is stored as typed.
		output.instanceType = "".equals(txtInstanceType.getText()) ? null : txtInstanceType.getText();
		// The combo is read-only and always has a selection from createDialogArea, so this is
		// "stop" or "terminate".
		output.instanceInitiatedShutdownBehavior = cmbShutdownBehavior.getText();
		output.securityGroups.clear();
		// The copied list is rebuilt from the text. Blank pieces are skipped, so " a, ,b" yields
		// groups a and b, and an empty field yields an empty list.
		for (String id : txtSecurityGroups.getText().split(",")) {
			if (!"".equals(id.trim())) {
				GroupIdentifier group = new GroupIdentifier();
				group.setGroupId(id.trim());
				output.securityGroups.add(group);
			}
		}
		// From here the three flags are set to true or false, never left null.
		output.disableApiTermination = btnDisableApiTermination.getSelection();
		output.ebsOptimized = btnEbsOptimized.getSelection();
		output.monitoring = btnMonitoring.getSelection();
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("instance_detail"));
	}

	/**
	 * Output starts as a deep copy, so cancelling leaves the caller's model untouched.
	 */
	public void setInput(CreateInstanceDialog.Model input) {
		output = input.deepCopy();
	}

	public CreateInstanceDialog.Model getOutput() {
		return output;
	}

	/**
	 * The detail settings offer no choice read from the manager, so the provider is not kept.
	 */
	public void setCloudInfoProvider(CloudResourceProvider provider) {
	}
}
