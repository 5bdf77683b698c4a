package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.CreateBillingAlarmRequest;
import com.albelor.cloud.aws.resources.CloudResourceProvider;
import com.albelor.cloud.commons.util.ControlUtil;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;
import com.albelor.ws.notify.NotifyRelationInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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
 * Asks for a new billing alarm: id, name, description, target (the account's total charges or
 * those of one service, as the provider lists them), the info and warning limits in USD, whether
 * it is valid, and the notification to send (optional). After OK, getCreateRequest returns the
 * request; the alarm's notify group is named after its id.
 */
public class ChargeAlertDialog extends Dialog {
	/**
	 * The target of the account's total charges.
	 */
	private static final String TARGET_TOTAL = "Total";

	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	private Text txtAlarmId;
	private Text txtAlarmName;
	private Text txtDescription;
	private Combo cmbTarget;
	private Text txtInfoLimit;
	private Text txtWarnLimit;
	private Button btnValid;
	private Text txtNotifyId;

	private CloudResourceProvider provider;
	private CreateBillingAlarmRequest createRequest;

	public ChargeAlertDialog(Shell parentShell) {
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

		txtAlarmId = new Text(newLabel(container, "alarm_id_title"), SWT.BORDER);
		txtAlarmName = new Text(newLabel(container, "alarm_name_title"), SWT.BORDER);
		txtDescription = new Text(newLabel(container, "description_title"), SWT.BORDER);
		cmbTarget = new Combo(newLabel(container, "target_title"), SWT.READ_ONLY);
		txtInfoLimit = new Text(newLabel(container, "info_limit_title"), SWT.BORDER);
		txtWarnLimit = new Text(newLabel(container, "warn_limit_title"), SWT.BORDER);
		btnValid = new Button(newLabel(container, "valid_title"), SWT.CHECK);
		txtNotifyId = new Text(newLabel(container, "notify_id_title"), SWT.BORDER);
		for (Control control : new Control[] {txtAlarmId, txtAlarmName, txtDescription, cmbTarget, txtInfoLimit, txtWarnLimit, txtNotifyId}) {
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		cmbTarget.add(TARGET_TOTAL);
		for (String serviceName : provider.getServiceNames()) {
			cmbTarget.add(serviceName);
		}
		cmbTarget.select(0);
		btnValid.setSelection(true);

		ControlUtil.setRequired(new Control[] {txtAlarmId, txtAlarmName, txtDescription, txtInfoLimit, txtWarnLimit});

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
		label.setText(bundle_dialog_label.getString("dialog.charge_alert." + key));
		return container;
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
	 * Id, name, description and both limits are required, the limits as numbers. On failure the
	 * dialog stays open.
	 */
	@Override
	protected void okPressed() {
		Double infoLimit;
		Double warnLimit;
		try {
			infoLimit = Double.valueOf(txtInfoLimit.getText());
			warnLimit = Double.valueOf(txtWarnLimit.getText());
		} catch (NumberFormatException e) {
			infoLimit = null;
			warnLimit = null;
		}
		if ("".equals(txtAlarmId.getText()) || "".equals(txtAlarmName.getText()) || "".equals(txtDescription.getText())
				|| infoLimit == null) {
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.must_fully_input"));
			return;
		}
		createRequest = new CreateBillingAlarmRequest();
		createRequest.setAlarmId(txtAlarmId.getText());
		createRequest.setAlarmName(txtAlarmName.getText());
		createRequest.setDescription(txtDescription.getText());
		createRequest.setTarget(cmbTarget.getText());
		createRequest.setThresholdInfoLimit(infoLimit);
		createRequest.setThresholdWarnLimit(warnLimit);
		createRequest.setValidFlg(btnValid.getSelection());
		createRequest.setNotifyGroupId("BILLING_ALARM-" + txtAlarmId.getText());
		List<NotifyRelationInfo> notifyRelationInfos = new ArrayList<>();
		if (!"".equals(txtNotifyId.getText())) {
			NotifyRelationInfo info = new NotifyRelationInfo();
			info.setNotifyGroupId(createRequest.getNotifyGroupId());
			info.setNotifyId(txtNotifyId.getText());
			notifyRelationInfos.add(info);
		}
		createRequest.setNotifyRelationInfos(notifyRelationInfos);
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("charge_alert"));
	}

	/**
	 * Must be set before open: the services offered as targets are read through it.
	 */
	public void setCloudInfoProvider(CloudResourceProvider provider) {
		this.provider = provider;
	}

	/**
	 * @return the request made on OK, null before that
	 */
	public CreateBillingAlarmRequest getCreateRequest() {
		return createRequest;
	}
}
