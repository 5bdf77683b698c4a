/*
 * Builds a JFace dialog that gathers the node and instance settings needed to create a cloud
 * instance and returns them as a Model. createDialogArea lays out two groups of widgets and wires
 * listeners that reload key pairs, availability zones, subnets and templates from the
 * CloudResourceProvider whenever the region or a checkbox changes, then hands every widget to an
 * IDialogBehavior so a caller-supplied behavior can prefill or lock it. Callers must call
 * setCloudInfoProvider, and optionally setInput and setBehavior, before opening the dialog,
 * because createDialogArea reads those fields once. On OK, okPressed checks the required fields
 * and copies the widget values into output, which getOutput returns.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.bean.RequiredFieldColorConstant;
import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.CreateInstanceRequest;
import com.albelor.cloud.aws.presenter.ITemplate;
import com.albelor.cloud.aws.presenter.ITemplateManagement;
import com.albelor.cloud.aws.presenter.TemplateJobsArgument;
import com.albelor.cloud.aws.resources.AvailabilityZone;
import com.albelor.cloud.aws.resources.CloudResourceProvider;
import com.albelor.cloud.aws.resources.Image;
import com.albelor.cloud.aws.resources.Subnet;
import com.albelor.cloud.commons.util.ControlUtil;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import java.io.Serializable;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class CreateInstanceDialog extends Dialog {
	/**
	 * Result object for the dialog, adding the region, template choice and template job arguments
	 * to the request fields it inherits.
	 */
	public static class Model extends CreateInstanceRequest implements Serializable {
		private static final long serialVersionUID = -8364801407665470030L;
		public String regionName;
		/*
		 * 使用するテンプレートのID。
		 */
		public String templateId;

		/*
		 * テンプレートジョブの引数。
		 */
		public List<TemplateJobsArgument> arguments;

		/**
		 * Set to true by okPressed only when a template was chosen; nothing in this class sets it
		 * back to false.
		 */
		public Boolean isTemplateUsed = false;

		/**
		 * Delegates to ControlUtil.deepCopy; setInput uses this to seed output from the caller's
		 * input.
		 */
		@Override
		public Model deepCopy() {
			return ControlUtil.deepCopy(this);
		}
	}

	/**
	 * Default behavior whose setup hooks do nothing, leaving every widget in its built state.
	 * Subclasses override the hooks to fill or restrict widgets, and can use input and provider
	 * because createDialogArea calls setInput and setProvider before any setup hook.
	 */
	public static class DialogBehavior implements IDialogBehavior  {
		protected MessageManager bundle_region = MessageManager.getInstance("region");
		protected CloudResourceProvider provider;
		protected Model input;

		@Override
		public void setInput(Model input) {
			this.input = input;
		}

		@Override
		public void setProvider(CloudResourceProvider provider) {
			this.provider = provider;
		}

		@Override
		public void setupFacilityId(Text facilityId) {
		}

		@Override
		public void setupFacilityName(Text facilityName) {
		}

		@Override
		public void setupReplaceNode(Button btnReplaceNode) {
		}

		@Override
		public void setupDescription(Text description) {
		}

		@Override
		public void setupNodeName(Text nodeName) {
		}

		@Override
		public void setupRegion(Combo region) {
		}

		@Override
		public void setupAvailabilityZone(Combo availabilityZone) {
		}

		@Override
		public void setupKeyPair(Combo keyPair) {
		}

		@Override
		public void setupSelectImageFlg(Button rdoAmi, Button rdoTemplate) {
		}

		@Override
		public void setupAmi(Text ami, Button selectAmi) {
		}

		@Override
		public void setupTemplate(Button useTemplate, Combo template, Button editArgument) {
		}

		@Override
		public void setupDetailSettings(Button detailSettings) {
		}
	}

	/**
	 * Hooks called by createDialogArea after all widgets exist, so an implementation may read or
	 * change any passed widget without the dialog overwriting it later.
	 */
	interface IDialogBehavior {
		void setInput(Model input);
		void setProvider(CloudResourceProvider provider);

		void setupFacilityId(Text facilityId);
		void setupFacilityName(Text facilityName);
		void setupReplaceNode(Button btnReplaceNode);
		void setupDescription(Text description);
		void setupNodeName(Text nodeName);

		/**
		 * Nothing else in this class adds items to the region combo, so the region list comes only
		 * from this hook; each item's per-key data must hold the region name, which every listener
		 * reads through cmbRegion.getData(cmbRegion.getText()).
		 */
		void setupRegion(Combo region);
		void setupAvailabilityZone(Combo availabilityZone);
		void setupKeyPair(Combo keyPair);
		void setupSelectImageFlg(Button rdoAmi, Button rdoTemplate);
		void setupAmi(Text ami, Button selectAmi);
		void setupTemplate(Button useTemplate, Combo template, Button editArgument);
		void setupDetailSettings(Button detailSettings);
	}

	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	private Shell shell;
	private Text facilityId;
	private Button btnReplaceNode;
	private Text facilityName;
	private Text description;
	private Text nodeName;
	private Combo cmbRegion;
	private Combo cmbAvailabilityZone;
	private Combo cmbKeyPair;
	private Text txtAMI;
	private Combo cmbTemplate;
	private Button btnUseTemplate;
	private Button btnSelectAMI;
	private Button btnEditArgument;
	private ControlDecoration ctdcKeyPair;
	/**
	 * Source of key pairs, availability zones and subnets; must be set before the dialog opens
	 * because the listeners call it without a null check.
	 */
	private CloudResourceProvider provider;
	/**
	 * Stays null unless setInput is called, and is passed to the behavior as is.
	 */
	private Model input;

	/**
	 * Starts as an empty Model; replaced by setInput and by the detail-settings dialog's result,
	 * then filled by okPressed.
	 */
	private Model output = new Model();
	/**
	 * Replaced through setBehavior; it takes effect only if set before createDialogArea runs.
	 */
	private IDialogBehavior behavior = new DialogBehavior();
	private ITemplateManagement templateManagement = Activator.getDefault().getCloudManager().getInventory().getFolder(ITemplateManagement.class);
	/**
	 * Job arguments chosen through the edit-argument dialog for the currently selected template;
	 * reset to null whenever the template choice changes, since they belong to one template.
	 */
	private List<TemplateJobsArgument> arguments;
	private Label lblAvailabilityZone;
	private Label lblAMI;
	private Label lblUseTemplate;
	private Label lblLaunchInVPC;
	private Label lblTemplate;
	private Button btnLaunchInVPC;
	private Combo cmbSubnet;
	private Label lblSubnet;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public CreateInstanceDialog(Shell parentShell) {
		super(parentShell);
		this.shell = parentShell;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The inner container is fixed to a width hint of 614 inside the 640-pixel initial dialog
		// width.
		Composite area = (Composite) super.createDialogArea(parent);

		final Composite container = new Composite(area, SWT.NONE);
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		GridLayout gl_container = new GridLayout(1, false);
		container.setLayout(gl_container);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 614;
		container.setLayoutData(gd_container);

		Group grpNodeInfo = new Group(container, SWT.NONE);
		grpNodeInfo.setText(bundle_dialog_label.getString("dialog.create_instance.group.node_info_title"));
		GridLayout gl_grpNodeInfo = new GridLayout(2, false);
		gl_grpNodeInfo.verticalSpacing = 9;
		gl_grpNodeInfo.horizontalSpacing = 15;
		grpNodeInfo.setLayout(gl_grpNodeInfo);
		grpNodeInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

		final Label lblid = new Label(grpNodeInfo, SWT.RIGHT);
		lblid.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblid.setText(bundle_dialog_label.getString("dialog.create_instance.facility_id_title"));

		facilityId = new Text(grpNodeInfo, SWT.BORDER);
		facilityId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Empty label fills the first column so the replace-node checkbox sits under the facility
		// ID field in the two-column grid.
		new Label(grpNodeInfo, SWT.NONE);

		btnReplaceNode = new Button(grpNodeInfo, SWT.CHECK);
		btnReplaceNode.setText(bundle_dialog_label.getString("dialog.create_instance.node_replace_description"));

		final Label lblFacilityName = new Label(grpNodeInfo, SWT.RIGHT);
		lblFacilityName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFacilityName.setText(bundle_dialog_label.getString("dialog.create_instance.facility_name_title"));

		facilityName = new Text(grpNodeInfo, SWT.BORDER);
		facilityName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		final Label lblDescription = new Label(grpNodeInfo, SWT.RIGHT);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDescription.setText(bundle_dialog_label.getString("dialog.create_instance.description_title"));

		description = new Text(grpNodeInfo, SWT.BORDER);
		description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		final Label lblNodeName = new Label(grpNodeInfo, SWT.RIGHT);
		lblNodeName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNodeName.setText(bundle_dialog_label.getString("dialog.create_instance.node_name_title"));

		nodeName = new Text(grpNodeInfo, SWT.BORDER);
		GridData gd_nodeName = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_nodeName.widthHint = 66;
		nodeName.setLayoutData(gd_nodeName);

		/*
		 * インスタンス設定グループ
		 */
		Group grpInstacneInfo = new Group(container, SWT.NONE);
		grpInstacneInfo.setText(bundle_dialog_label.getString("dialog.create_instance.group.instance_info_title"));
		// Three columns: label, value, and an optional button such as the AMI select or
		// edit-argument button; rows with no button use spans or empty labels to stay aligned.
		GridLayout gl_grpInstacneInfo = new GridLayout(3, false);
		gl_grpInstacneInfo.verticalSpacing = 9;
		gl_grpInstacneInfo.horizontalSpacing = 15;
		grpInstacneInfo.setLayout(gl_grpInstacneInfo);
		GridData gd_grpInstacneInfo = new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1);
		gd_grpInstacneInfo.heightHint = 380;
		grpInstacneInfo.setLayoutData(gd_grpInstacneInfo);

		/*
		 * リージョン
		 */
		Label lblRegion = new Label(grpInstacneInfo, SWT.RIGHT);
		lblRegion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRegion.setText(bundle_dialog_label.getString("dialog.create_instance.region_title"));

		cmbRegion = new Combo(grpInstacneInfo, SWT.READ_ONLY);
		cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		/*
		 * リージョン変更時のリスナー登録
		 */
		cmbRegion.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				/*
				 * キーペアコンボボックス再作成
				 */
				cmbKeyPair.removeAll();
				// Key names come from the provider for the region name stored as the selected
				// item's data.
				for (String keyName : provider.getKeyNames((String)cmbRegion.getData(cmbRegion.getText()))) {
					cmbKeyPair.add(keyName);
				}

				// With keys, the first is preselected; with none, the combo is disabled and stays
				// empty, which okPressed later rejects.
				if (cmbKeyPair.getItemCount()>0) {
					cmbKeyPair.setEnabled(true);
					cmbKeyPair.select(0);
				} else {
					cmbKeyPair.setEnabled(false);
				}

				// Updates the error decoration to match the refreshed key list.
				checkKeyPair();

				String regionName = (String) cmbRegion.getData(cmbRegion.getText());
				/*
				 * アベイラビリティゾーンコンボボックス再作成
				 */
				cmbAvailabilityZone.removeAll();
				List<AvailabilityZone> azs = provider.getAvailabilityZones(regionName);
				for(AvailabilityZone az: azs){
					cmbAvailabilityZone.add(az.getZoneName());
				}
				// If the region has no zones, this select(0) on an empty combo selects nothing and
				// the zone text stays blank.
				cmbAvailabilityZone.select(0);

				/*
				 * VPC選択チェックボックスの初期状態
				 */
				cmbSubnet.removeAll();
				btnLaunchInVPC.setSelection(false);
				lblAvailabilityZone.setEnabled(true);
				cmbAvailabilityZone.setEnabled(true);
				lblSubnet.setEnabled(false);
				cmbSubnet.setEnabled(false);

				/*
				 * テンプレート選択に関して、初期状態に戻す。
				 */
				cmbTemplate.removeAll();
				btnUseTemplate.setSelection(false);
				lblTemplate.setEnabled(false);
				cmbTemplate.setEnabled(false);
				btnEditArgument.setEnabled(false);

				/*
				 * AMI選択に関して、初期状態に戻す。
				 */
				lblAMI.setEnabled(true);
				txtAMI.setEnabled(true);
				btnSelectAMI.setEnabled(true);
				// Both the shown text and the stored Image are cleared, since okPressed reads the
				// Image from the data and the text only for the required check.
				txtAMI.setText("");
				txtAMI.setData(null);
			}
		});

		lblAvailabilityZone = new Label(grpInstacneInfo, SWT.NONE);
		lblAvailabilityZone.setAlignment(SWT.RIGHT);
		lblAvailabilityZone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAvailabilityZone.setText(bundle_dialog_label.getString("dialog.create_instance.availability_zone_title"));

		cmbAvailabilityZone = new Combo(grpInstacneInfo, SWT.READ_ONLY);
		cmbAvailabilityZone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		lblLaunchInVPC = new Label(grpInstacneInfo, SWT.NONE);
		lblLaunchInVPC.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblLaunchInVPC.setAlignment(SWT.RIGHT);
		lblLaunchInVPC.setText(bundle_dialog_label.getString("dialog.create_instance.vpc_enable_title"));

		/*
		 * VPC/サブネット設定切り替えボタン
		 */
		btnLaunchInVPC = new Button(grpInstacneInfo, SWT.CHECK);
		// Switches placement between availability zone and subnet: checked enables the subnet
		// combo and disables the zone combo, unchecked does the reverse. Subnets are fetched once
		// per region and kept until a region change clears them.
		btnLaunchInVPC.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/*
				 * チェックした場合はサブネットを選択する。
				 */
				if(btnLaunchInVPC.getSelection()){
					if(cmbSubnet.getItemCount() == 0){
						List<Subnet> subnets = provider.getSubnetsByRegion((String) cmbRegion.getData(cmbRegion.getText()));
						// A region without subnets cannot use VPC placement, so the check is
						// undone and the zone controls keep their enabled state.
						if(subnets.isEmpty()){
							/*
							 * サブネットが存在しない場合はエラーメッセージを表示してチェックを外す
							 */
							MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.subnet_does_not_exists"));
							btnLaunchInVPC.setSelection(false);
							return;
						}

						for(Subnet subnet: subnets){
							cmbSubnet.add(subnet.getSubnetId());
							// The Subnet object is stored under its ID, which is also the shown
							// text, so okPressed and the detail dialog can read it back by the
							// selected text.
							cmbSubnet.setData(subnet.getSubnetId(), subnet);
						}
						cmbSubnet.select(0);
						lblAvailabilityZone.setEnabled(false);
						cmbAvailabilityZone.setEnabled(false);
						lblSubnet.setEnabled(true);
						cmbSubnet.setEnabled(true);
					}else{
						/*
						 * 既に選択されている場合は、そのサブネットを表示
						 */
						lblAvailabilityZone.setEnabled(false);
						cmbAvailabilityZone.setEnabled(false);
						lblSubnet.setEnabled(true);
						cmbSubnet.setEnabled(true);
					}
				}else{
					lblAvailabilityZone.setEnabled(true);
					cmbAvailabilityZone.setEnabled(true);
					lblSubnet.setEnabled(false);
					cmbSubnet.setEnabled(false);
				}
			}
		});
		btnLaunchInVPC.setAlignment(SWT.RIGHT);
		btnLaunchInVPC.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Empty label fills the third column of the VPC row.
		new Label(grpInstacneInfo, SWT.NONE);

		lblSubnet = new Label(grpInstacneInfo, SWT.NONE);
		lblSubnet.setEnabled(false);
		lblSubnet.setAlignment(SWT.RIGHT);
		lblSubnet.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblSubnet.setText(bundle_dialog_label.getString("dialog.create_instance.subnet_title"));

		cmbSubnet = new Combo(grpInstacneInfo, SWT.READ_ONLY);
		cmbSubnet.setEnabled(false);
		cmbSubnet.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		/*
		 * キーペア設定
		 */
		Label lblKeyPair = new Label(grpInstacneInfo, SWT.RIGHT);
		lblKeyPair.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblKeyPair.setText(bundle_dialog_label.getString("dialog.create_instance.keypair_title"));

		cmbKeyPair = new Combo(grpInstacneInfo, SWT.READ_ONLY);
		GridData gd_cmbKeyPair = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_cmbKeyPair.widthHint = 100;
		cmbKeyPair.setLayoutData(gd_cmbKeyPair);
		// Error marker on the key pair combo, shown or hidden by checkKeyPair.
		ctdcKeyPair = new ControlDecoration(cmbKeyPair, SWT.TOP | SWT.LEFT);
		ctdcKeyPair.setImage(ResourceManager.getPluginImage(com.albelor.cloud.Activator.ID, "icons/error.gif"));

		lblAMI = new Label(grpInstacneInfo, SWT.NONE);
		lblAMI.setAlignment(SWT.RIGHT);
		lblAMI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblAMI.setText(bundle_dialog_label.getString("dialog.create_instance.ami_title"));

		txtAMI = new Text(grpInstacneInfo, SWT.BORDER | SWT.READ_ONLY);
		txtAMI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnSelectAMI = new Button(grpInstacneInfo, SWT.NONE);
		btnSelectAMI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnSelectAMI.setText(bundle_dialog_label.getString("dialog.create_instance.button.select_ami_title"));
		/*
		 * AMI選択押下時のリスナー
		 */
		btnSelectAMI.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SelectAMIDialog2 dialog = new SelectAMIDialog2(shell);
				dialog.setCloudInfoProvider(provider);
				dialog.setRegion((String) cmbRegion.getData(cmbRegion.getText()));
				dialog.open();
				if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
					Image image = dialog.getOutput();
					txtAMI.setText("("+image.getImageId()+") "+image.getName());
					txtAMI.setData(image);
				}
			}
		});

		lblUseTemplate = new Label(grpInstacneInfo, SWT.NONE);
		lblUseTemplate.setAlignment(SWT.RIGHT);
		lblUseTemplate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblUseTemplate.setText(bundle_dialog_label.getString("dialog.create_instance.use_template_title"));

		btnUseTemplate = new Button(grpInstacneInfo, SWT.CHECK);
		btnUseTemplate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnUseTemplate.setAlignment(SWT.RIGHT);
		/*
		 * テンプレート使用チェック時のリスナー
		 */
		btnUseTemplate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(btnUseTemplate.getSelection()){
					/*
					 * 選択中リージョンのテンプレートをコンボボックスに追加する
					 */
					if(cmbTemplate.getItemCount() == 0){
						for(ITemplate tmpTemplate : templateManagement.getTemplates()){
							if(tmpTemplate.getRegion().equals(cmbRegion.getData(cmbRegion.getText()))){
								// The label combines name and ID, so two templates with the same
								// name still get distinct keys for setData.
								String tmpLabel = tmpTemplate.getTemplateName()+" ( "+tmpTemplate.getTemplateId()+" )";
								cmbTemplate.add(tmpLabel);
								cmbTemplate.setData(tmpLabel,tmpTemplate);
							}
						}
					}

					/*
					 * テンプレートが登録されている場合はチェックONのままにして、
					 * Imageの選択に関してロックする。
					 * 登録されていない場合はエラーメッセージを表示してチェックを外す。
					 */
					if(cmbTemplate.getItemCount() > 0){
						cmbTemplate.select(0);
						arguments = null;
						lblTemplate.setEnabled(true);
						cmbTemplate.setEnabled(true);
						btnEditArgument.setEnabled(true);
						lblAMI.setEnabled(false);
						txtAMI.setEnabled(false);
						btnSelectAMI.setEnabled(false);
						// The AMI field is no longer required while a template is used, so it gets
						// the unrequired background.
						txtAMI.setBackground(RequiredFieldColorConstant.COLOR_UNREQUIRED);
					}else {
						// With no template for this region the checkbox cannot stay on, so the
						// error is shown and the check is undone.
						MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.template_does_not_exists"));
						btnUseTemplate.setSelection(false);
						return;
					}
				}else{
					lblTemplate.setEnabled(false);
					cmbTemplate.setEnabled(false);
					btnEditArgument.setEnabled(false);
					lblAMI.setEnabled(true);
					txtAMI.setEnabled(true);
					btnSelectAMI.setEnabled(true);
					// The required background is restored only when no AMI has been picked.
					if(txtAMI.getText().equals("")){
						txtAMI.setBackground(RequiredFieldColorConstant.COLOR_REQUIRED);
					}
				}
			}
		});
		// Empty label fills the third column of the use-template row.
		new Label(grpInstacneInfo, SWT.NONE);

		lblTemplate = new Label(grpInstacneInfo, SWT.NONE);
		lblTemplate.setEnabled(false);
		lblTemplate.setAlignment(SWT.RIGHT);
		lblTemplate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblTemplate.setText(bundle_dialog_label.getString("dialog.create_instance.template_title"));

		cmbTemplate = new Combo(grpInstacneInfo, SWT.BORDER | SWT.READ_ONLY);
		cmbTemplate.setEnabled(false);
		GridData gd_cmbTemplate = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbTemplate.widthHint = 100;
		cmbTemplate.setLayoutData(gd_cmbTemplate);
		// Arguments edited for one template are dropped when another template is picked.
		cmbTemplate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				arguments = null;
			}
		});

		btnEditArgument = new Button(grpInstacneInfo, SWT.NONE);
		btnEditArgument.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnEditArgument.setText(bundle_dialog_label.getString("dialog.create_instance.button.edit_argument_title"));

		// Opens the argument editor only for a selected template that has a non-empty launch job
		// ID; otherwise the click does nothing. Cancelling the editor leaves the earlier arguments
		// unchanged.
		btnEditArgument.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(cmbTemplate.getText().equals("")){
					return;
				}
				ITemplate tmpTemplate = (ITemplate)cmbTemplate.getData(cmbTemplate.getText());
				if(tmpTemplate==null || tmpTemplate.getLaunchJobId()==null || tmpTemplate.getLaunchJobId().equals("")){
					return;
				}
				EditTemplateJobArgumentDialog dialog = new EditTemplateJobArgumentDialog(shell, tmpTemplate.getTemplateId(), tmpTemplate.getLaunchJobId());
				if(dialog.open() == IDialogConstants.OK_ID)
				{
					arguments = dialog.getArguments();
				}
			}
		});
		// Five empty cells push the detail-settings button into the third column of the second
		// filler row.
		new Label(grpInstacneInfo, SWT.NONE);
		new Label(grpInstacneInfo, SWT.NONE);
		new Label(grpInstacneInfo, SWT.NONE);
		new Label(grpInstacneInfo, SWT.NONE);
		new Label(grpInstacneInfo, SWT.NONE);

		Button btnDetailSettings = new Button(grpInstacneInfo, SWT.NONE);
		btnDetailSettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnDetailSettings.setText(bundle_dialog_label.getString("dialog.create_instance.button.detail_settings_title"));
		/*
		 * 詳細設定押下時のリスナー
		 */
		btnDetailSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				InstanceDetailDialog dialog = new InstanceDetailDialog(shell);
				dialog.setCloudInfoProvider(provider);
				/*
				 * ダイアログ表示用にモデルに値を設定。
				 */
				output.regionName = (String) cmbRegion.getData(cmbRegion.getText());
				output.facilityName = facilityName.getText();
				if(btnLaunchInVPC.getSelection()){
					output.subnet = (Subnet) cmbSubnet.getData(cmbSubnet.getText());
				}else{
					output.subnet = null;
				}

				dialog.setInput(output);
				if (dialog.open() == IDialogConstants.OK_ID) {
					output = dialog.getOutput();
				}
			}
		});

		// At this point the key pair combo is still empty, so the error decoration starts out
		// shown until a region with key pairs is selected.
		checkKeyPair();

		// 必須項目の設定
		ControlUtil.setRequired(new Control[]{facilityId, facilityName, nodeName, txtAMI});

		// initialize by behavior class
		behavior.setInput(input);
		behavior.setProvider(provider);
		behavior.setupFacilityId(facilityId);
		behavior.setupReplaceNode(btnReplaceNode);
		behavior.setupFacilityName(facilityName);
		behavior.setupDescription(description);
		behavior.setupNodeName(nodeName);
		behavior.setupRegion(cmbRegion);
		behavior.setupAvailabilityZone(cmbAvailabilityZone);
		behavior.setupDetailSettings(btnDetailSettings);
		behavior.setupAmi(txtAMI, btnSelectAMI);
		behavior.setupTemplate(btnUseTemplate, cmbTemplate, btnEditArgument);
		behavior.setupKeyPair(cmbKeyPair);

		// 幅の調整
		{
			// Laying out first gives each label its real size, so the widest label can be
			// measured.
			container.layout();
			Control[] labels = new Control[]{
				lblid, lblFacilityName, lblDescription, lblNodeName,
				lblRegion, lblAvailabilityZone, lblLaunchInVPC, lblSubnet, lblKeyPair,
				lblAMI, lblUseTemplate, lblTemplate
			};
			// Every label gets the widest label's width as its width hint, so the label columns of
			// both groups line up; for widths of 80 and 120 pixels, all labels get 120. Each label
			// listed here must carry a GridData or the cast fails.
			int maxWidth = 0;
			for(Control l: labels) {
				Point p = l.getSize();
				maxWidth = Math.max(maxWidth, p.x);
			}
			for(Control l: labels) {
				((GridData)l.getLayoutData()).widthHint = maxWidth;
			}

			// Re-layout both groups so the new width hints take effect.
			grpNodeInfo.layout(true);
			grpInstacneInfo.layout(true);
		}

		return area;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, wide enough for the 614-pixel container plus margins.
		return new Point(640, 740);
	}

	/**
	 * Replaces the default OK handling: the dialog closes only after validation passes, and output
	 * is filled before the return code is set. Availability zone and subnet, and AMI and template,
	 * are each required only for the mode chosen by their checkbox, so for example a VPC launch
	 * with a subnet selected and a blank zone passes.
	 */
	@Override
	protected void okPressed() {
		/*
		 * テキストボックスに入力されているか確認
		 */
		if(facilityId.getText().equals("") ||
				facilityName.getText().equals("") ||
				nodeName.getText().equals("") ||
				cmbRegion.getText().equals("") ||
				cmbKeyPair.getText().equals("") ||
				(!btnLaunchInVPC.getSelection() && cmbAvailabilityZone.getText().equals("")) ||
				(btnLaunchInVPC.getSelection() && cmbSubnet.getText().equals("")) ||
				(!btnUseTemplate.getSelection() && txtAMI.getText().equals("")) ||
				(btnUseTemplate.getSelection() && cmbTemplate.getText().equals(""))){
			// On failure the dialog stays open and output is left unchanged.
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.must_fully_input"));
			return;
		}

		output.regionName = (String) cmbRegion.getData(cmbRegion.getText());
		output.facilityId = facilityId.getText();
		output.facilityName = facilityName.getText();
		output.description = description.getText();
		output.nodeName = nodeName.getText();
		output.keyName = cmbKeyPair.getText();
		output.image = (Image) txtAMI.getData();
		output.replaceNode = btnReplaceNode.getSelection();
		// Exactly one of availabilityZone and subnet is set, matching the VPC checkbox; the zone
		// is rebuilt from its name alone.
		if(!btnLaunchInVPC.getSelection()){
			output.availabilityZone = new AvailabilityZone();
			output.availabilityZone.setZoneName(cmbAvailabilityZone.getText());
			output.subnet = null;
		}else{
			output.availabilityZone = null;
			output.subnet = (Subnet) cmbSubnet.getData(cmbSubnet.getText());
		}

		if(!btnUseTemplate.getSelection()){
			output.image = (Image) txtAMI.getData();
			output.templateId = null;
		}else{
			// The selected template is read back through its label key, which the use-template
			// listener stored.
			output.templateId =((ITemplate)cmbTemplate.getData(cmbTemplate.getText())).getTemplateId();
			Image image = new Image();
			image.setImageId(((ITemplate)cmbTemplate.getData(cmbTemplate.getText())).getImageId());
			output.image = image;
			// Arguments are copied only when the editor returned a non-empty list; otherwise
			// output keeps whatever arguments it already held.
			if(arguments!=null && arguments.size()>0){
				output.arguments=arguments;
			}
			output.isTemplateUsed = true;
			output.image = null;
		}

		// Sets OK explicitly and closes, standing in for the default handling this method
		// overrides.
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("create_instance"));
	}

	/**
	 * The assert only runs when assertions are enabled. output becomes the object returned by
	 * input.deepCopy(), so values the caller put in input show up in output, which the dialog then
	 * edits.
	 */
	public void setInput(Model input) {
		assert (input != null);
		this.input = input;
		// create copy object
		output = input.deepCopy();
	}

	public Model getOutput() {
		return output;
	}

	public void setCloudInfoProvider(CloudResourceProvider provider) {
		this.provider = provider;
	}

	/**
	 * Must be called before the dialog opens, since createDialogArea calls the behavior only once.
	 */
	public void setBehavior(IDialogBehavior behavior) {
		this.behavior = behavior;
	}

	/**
	 * Shows the error marker with a hover message when the key pair combo is empty, and hides it
	 * with empty text otherwise; called once during setup and again after each region change
	 * refills the list.
	 */
	public void checkKeyPair() {
		if (cmbKeyPair.getItemCount() > 0) {
			ctdcKeyPair.hide();
			ctdcKeyPair.setDescriptionText("");
			ctdcKeyPair.showHoverText("");
			ctdcKeyPair.setShowHover(false);
		} else {
			ctdcKeyPair.show();
			ctdcKeyPair.setShowHover(true);
			ctdcKeyPair.setDescriptionText(bundle_messages.getString("dialogs.that_region_has_no_keypair"));
			ctdcKeyPair.showHoverText(bundle_messages.getString("dialogs.that_region_has_no_keypair"));
		}
	}
}
