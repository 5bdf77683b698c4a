/*
 * Modal form that collects a name and a description for a new security group in a region supplied
 * by the caller. The caller sets the region with setRegionName before open, then reads the inputs
 * through the getters once the return code is OK. The dialog stays open with an error box until
 * both fields are filled. The region is shown read-only and is not among the values the getters
 * return.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class CreateSecurityGroupDialog extends Dialog {
	/**
	 * Localized strings for the title, labels and error text, looked up by key.
	 */
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	private Text txtSecurityGroupName;
	private Text txtDescription;
	private Text txtRegion;

	/**
	 * Copied from the text fields only on a successful OK; until then the getters return null.
	 */
	private String securityGroupName;
	private String description;
	private String regionName;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public CreateSecurityGroupDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Takes effect only if called before the dialog area is built, since createDialogArea copies
	 * it into the text field once; null leaves the field empty.
	 */
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setBackground(SWTResourceManager.getColor(22));
		// Two columns: each row is a right-aligned label followed by a field that stretches
		// horizontally.
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.horizontalSpacing = 16;
		container.setLayout(gl_container);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 614;
		container.setLayoutData(gd_container);
		
		Label lblRegion = new Label(container, SWT.NONE);
		lblRegion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRegion.setText(bundle_dialog_label.getString("dialog.create_security_group.region_title"));

		txtRegion = new Text(container, SWT.BORDER);
		// Disabled so the region can be seen but not edited.
		txtRegion.setEnabled(false);
		txtRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Two empty labels fill one whole row of the two-column grid, leaving a blank spacer row
		// between fields.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblSecurityGroupName = new Label(container, SWT.NONE);
		lblSecurityGroupName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSecurityGroupName.setText(bundle_dialog_label.getString("dialog.create_security_group.security_group_name_title"));

		txtSecurityGroupName = new Text(container, SWT.BORDER);
		GridData gd_SecurityGroupName = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_SecurityGroupName.widthHint = 203;
		txtSecurityGroupName.setLayoutData(gd_SecurityGroupName);
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblDescription = new Label(container, SWT.NONE);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDescription.setText(bundle_dialog_label.getString("dialog.create_security_group.description_title"));

		txtDescription = new Text(container, SWT.BORDER);
		GridData gd_Description = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_Description.widthHint = 146;
		txtDescription.setLayoutData(gd_Description);
		
		if(regionName != null) {
			txtRegion.setText(regionName);
		}
		
		return area;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(640, 480);
	}

	protected void okPressed() {
		// Both fields must be non-empty, though whitespace-only text passes. On success the values
		// are copied before close disposes the widgets, because the getters are read after the
		// dialog has closed.
		if (!"".equals(txtSecurityGroupName.getText()) && !"".equals(txtDescription.getText())) {
			securityGroupName = txtSecurityGroupName.getText();
			description = txtDescription.getText();
			setReturnCode(IDialogConstants.OK_ID);
			close();
		} else {
	        // Leaves the dialog open so the user can complete the form; the error box is opened
	        // without a parent shell.
	        MessageDialog.openError(
        			null, 
        			Messages.getString("failed"), 
        			bundle_messages.getString("dialogs.must_fully_input"));
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("create_security_group")); 
	}
	
	public String getSecurityGroupName() {
		return securityGroupName;
	}
	
	public String getDescription() {
		return description;
	}
	
}
