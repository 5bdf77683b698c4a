/*
 * Builds the dialog that edits the argument of a template's launch job. It shows the template id
 * and job id read-only, with one editable argument field. Each OK press wraps the job id and the
 * field's text in a TemplateJobsArgument and adds it to the list that getArguments returns. The
 * argument is not checked, so an empty text is accepted. After Cancel the list stays empty.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.TemplateJobsArgument;
import com.albelor.cloud.commons.util.MessageManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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

/**
 * Asks for the argument of a template's launch job. After OK, getArguments returns it as the one
 * argument of that job; the manager hands it to the job's parameter "aws_" + job id.
 */
public class EditTemplateJobArgumentDialog extends Dialog {
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");

	/**
	 * Both ids are given to the constructor and shown as-is; SWT's setText throws on null, so
	 * neither may be null.
	 */
	private String templateId;
	private String launchJobId;
	private Text txtArgument;

	/**
	 * Starts empty and is returned live by getArguments, so callers see the same list that
	 * okPressed fills.
	 */
	private List<TemplateJobsArgument> arguments = new ArrayList<>();

	public EditTemplateJobArgumentDialog(Shell parentShell, String templateId, String launchJobId) {
		super(parentShell);
		this.templateId = templateId;
		this.launchJobId = launchJobId;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.horizontalSpacing = 16;
		container.setLayout(gl_container);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblTemplateId = new Label(container, SWT.NONE);
		lblTemplateId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTemplateId.setText(bundle_dialog_label.getString("dialog.edit_template_job_argument.template_id_title"));

		Text txtTemplateId = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtTemplateId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTemplateId.setText(templateId);

		Label lblJobId = new Label(container, SWT.NONE);
		lblJobId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblJobId.setText(bundle_dialog_label.getString("dialog.edit_template_job_argument.job_id_title"));

		Text txtJobId = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtJobId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtJobId.setText(launchJobId);

		Label lblArgument = new Label(container, SWT.NONE);
		lblArgument.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblArgument.setText(bundle_dialog_label.getString("dialog.edit_template_job_argument.argument_title"));

		txtArgument = new Text(container, SWT.BORDER);
		txtArgument.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		// Small fixed size, enough for three label-and-field rows.
		return new Point(480, 240);
	}

	@Override
	protected void okPressed() {
		// A new argument is built on each press, so the list holds exactly one entry after a
		// single OK.
		TemplateJobsArgument argument = new TemplateJobsArgument();
		argument.setJobId(launchJobId);
		argument.setArg(txtArgument.getText());
		arguments.add(argument);
		// Setting OK_ID before close makes open return OK, which tells the caller to read
		// getArguments.
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title comes from the dialog_name bundle; a missing key shows as !key!.
		newShell.setText(bundle_dialog_name.getString("edit_template_job_argument"));
	}

	public List<TemplateJobsArgument> getArguments() {
		return arguments;
	}
}
