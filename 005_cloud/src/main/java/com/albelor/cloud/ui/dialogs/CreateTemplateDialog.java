/*
 * Form for a template creation request: region, template id and name, a machine image picked
 * through a second dialog, and optional launch, start and stop job ids. Filling the combos and
 * presetting fields is handed to an IDialogBehavior, whose setup methods run once while the area
 * is built, so setBehavior and setCloudInfoProvider must be called before open. Combos are
 * expected to map each item's text to a value stored with setData(text, value); okPressed and the
 * image button read those values. On a valid OK the inputs are copied into one
 * CreateTemplateRequest, which getOutput returns.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.CreateTemplateRequest;
import com.albelor.cloud.aws.resources.CloudResourceProvider;
import com.albelor.cloud.aws.resources.Image;
import com.albelor.cloud.commons.util.ControlUtil;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class CreateTemplateDialog extends Dialog {
	
	
	/**
	 * Default behavior: every hook does nothing, so all combos stay empty and OK keeps failing on
	 * the blank region until another behavior fills it.
	 */
	public static class DialogBehavior implements IDialogBehavior { 
		
		public void setupRegion(Combo region) {
		}

		public void setupTemplateId(Text templateId) {
		}

		public void setupTemplateName(Text templateName) {
		}

		public void setupAmi(Text ami, Button btnSelectAMI) {
		}

		public void setupLaunchJobId(Combo launchJobId) {
		}

		public void setupStartJobId(Combo startJobId) {
		}

		public void setupStopJobId(Combo stopJobId) {
		}
		
	}
	
	
	/**
	 * Hooks for presetting or filling each input. Each receives the live widget after it has been
	 * created and laid out, but before the dialog attaches its own listeners.
	 */
	public interface IDialogBehavior {
		
		void setupRegion(Combo region);
		void setupTemplateId(Text templateId);
		void setupTemplateName(Text templateName);
		void setupAmi(Text ami, Button btnSelectAMI);
		void setupLaunchJobId(Combo launchJobId);
		void setupStartJobId(Combo startJobId);
		void setupStopJobId(Combo stopJobId);
		
	}
	
	
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");
	
	/**
	 * Parent shell, reused as the parent of the image selection dialog.
	 */
	private Shell shell;
	private Combo region;
	private Text templateId;
	private Text templateName;
	private Text ami;
	private Combo launchJobId;
	private Combo startJobId;
	private Combo stopJobId;

	/**
	 * Passed through to the image dialog; it is null unless set before the button is pressed.
	 */
	private CloudResourceProvider provider;
	private IDialogBehavior behavior = new DialogBehavior();
	
	/**
	 * Single request object created with the dialog and filled in place by okPressed; after
	 * Cancel, getOutput still returns it with none of this dialog's values set.
	 */
	private CreateTemplateRequest output = new CreateTemplateRequest();

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public CreateTemplateDialog(Shell parentShell) {
		super(parentShell);
		shell = parentShell;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.FILL);
		container.setBackground(SWTResourceManager.getColor(22));
		// Three columns: a label, then a field spanning two columns. The exception is the image
		// row, where the read-only field takes one column and the select button takes the third.
		GridLayout gl_container = new GridLayout(3, false);
		gl_container.verticalSpacing = 15;
		container.setLayout(gl_container);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd_container.verticalAlignment = SWT.FILL;
		gd_container.horizontalAlignment = SWT.FILL;
		container.setLayoutData(gd_container);

		Label lblRegion = new Label(container, SWT.RIGHT);
		lblRegion.setText(bundle_dialog_label.getString("dialog.create_template.region_title"));

		region = new Combo(container, SWT.READ_ONLY);
		region.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label lblTemplateId = new Label(container, SWT.RIGHT);
		lblTemplateId.setText(bundle_dialog_label.getString("dialog.create_template.template_id_title"));

		templateId = new Text(container, SWT.BORDER);
		templateId.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label lblTemplateName = new Label(container, SWT.RIGHT);
		lblTemplateName.setText(bundle_dialog_label.getString("dialog.create_template.template_name_title"));

		templateName = new Text(container, SWT.BORDER);
		templateName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label lblAmi = new Label(container, SWT.RIGHT);
		lblAmi.setText(bundle_dialog_label.getString("dialog.create_template.ami_title"));

		ami = new Text(container, SWT.READ_ONLY | SWT.BORDER);
		ami.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Button btnSelectAMI = new Button(container, SWT.NONE);
		btnSelectAMI.setText(bundle_dialog_label.getString("dialog.create_template.button.select_ami_title"));
		btnSelectAMI.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));

		Label lblLaunchJobId = new Label(container, SWT.RIGHT);
		lblLaunchJobId.setText(bundle_dialog_label.getString("dialog.create_template.launch_job_id_title"));

		launchJobId = new Combo(container, SWT.READ_ONLY);
		GridData gd_launchJobId = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_launchJobId.widthHint = 100;
		launchJobId.setLayoutData(gd_launchJobId);

		Label lblStartJobId = new Label(container, SWT.RIGHT);
		lblStartJobId.setText(bundle_dialog_label.getString("dialog.create_template.start_job_id_title"));

		startJobId = new Combo(container, SWT.READ_ONLY);
		GridData gd_startJobId = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_startJobId.widthHint = 100;
		startJobId.setLayoutData(gd_startJobId);

		Label lblStopJobId = new Label(container, SWT.RIGHT);
		lblStopJobId.setText(bundle_dialog_label.getString("dialog.create_template.stop_job_id_title"));

		stopJobId = new Combo(container, SWT.READ_ONLY);
		GridData gd_stopJobId = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_stopJobId.widthHint = 100;
		stopJobId.setLayoutData(gd_stopJobId);
		
		// Runs before the region listener is added, so a behavior that sets the region here does
		// not clear a preset image.
		behavior.setupRegion(region);
		behavior.setupTemplateId(templateId);
		behavior.setupTemplateName(templateName);
		behavior.setupAmi(ami, btnSelectAMI);
		behavior.setupLaunchJobId(launchJobId);
		behavior.setupStartJobId(startJobId);
		behavior.setupStopJobId(stopJobId);
		
		// Any change of region clears both the image text and the Image kept as data, so an image
		// chosen under one region is not submitted with another.
		region.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				ami.setText("");
				ami.setData(null);
			}
			
		});

		btnSelectAMI.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the value stored under the combo's visible text, not the text itself;
				// this is null if the behavior stored none.
				SelectAMIDialog2 dialog = new SelectAMIDialog2(shell);
				dialog.setCloudInfoProvider(provider);
				dialog.setRegion((String) region.getData(region.getText()));
				dialog.open();

				// Only OK replaces the image, so Cancel keeps any earlier choice. The field shows
				// "(imageId) name" while the Image object is kept as the field's data for
				// okPressed.
				if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
					Image image = dialog.getOutput();
					ami.setText("(" + image.getImageId() + ") " + image.getName());
					ami.setData(image);
				}
			}
			
		});
		
		ControlUtil.setRequired(new Control[]{templateId, templateName, ami});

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
		// Region, id, name and image must be non-empty, while the three job combos are optional; a
		// failed check shows an error and keeps the dialog open.
		if ("".equals(templateId.getText()) || "".equals(templateName.getText()) || "".equals(region.getText()) || "".equals(ami.getText())) {
	        MessageDialog.openError(
        			null, 
        			Messages.getString("failed"), 
        			bundle_messages.getString("dialogs.must_fully_input"));
		} else {
			output.setRegion((String) region.getData(region.getText()));
			output.setTemplateId(templateId.getText());
			output.setTemplateName(templateName.getText().equals("") ? null : templateName.getText());
			// Relies on the image field's data being an Image whenever its text is non-empty,
			// which the select button and the region listener keep in step.
			output.setImageId(((Image) ami.getData()).getImageId());
			// An empty job combo gives null; otherwise the value stored under the shown item text
			// is sent, so an item shown as "A" sends whatever was stored with setData("A", value).
			output.setLaunchJobId(launchJobId.getText().equals("") ? null : (String) launchJobId.getData(launchJobId.getText()));
			output.setStartJobId(startJobId.getText().equals("") ? null : (String) startJobId.getData(startJobId.getText()));
			output.setStopJobId(stopJobId.getText().equals("") ? null : (String) stopJobId.getData(stopJobId.getText()));
			
			// Values are copied before close, because close disposes the widgets they are read
			// from.
			this.setReturnCode(IDialogConstants.OK_ID);
			this.close();
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("create_template")); 
	}

	public CreateTemplateRequest getOutput() {
		return output;
	}

	public void setCloudInfoProvider(CloudResourceProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Must be called before open, because createDialogArea calls the hooks only once.
	 */
	public void setBehavior(IDialogBehavior behavior) {
		this.behavior = behavior;
	}
}
