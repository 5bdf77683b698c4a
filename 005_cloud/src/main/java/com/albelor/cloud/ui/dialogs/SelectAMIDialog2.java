/*
 * Shows a single-selection table of the images the provider returns for one region, and hands back
 * the chosen one. The provider and region must be set before open, because createDialogArea reads
 * the images through them once and does not read them again while the dialog is up. okPressed
 * refuses an empty selection with an error box and keeps the dialog open. Otherwise it stores the
 * row in output and closes with the OK code.
 */
package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.resources.CloudResourceProvider;
import com.albelor.cloud.aws.resources.Image;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.util.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Lists the images (AMIs) of a region. OK closes only when one is selected; getOutput then
 * returns it.
 */
public class SelectAMIDialog2 extends Dialog {
	private MessageManager bundle_dialog_name = MessageManager.getInstance("dialog_name");
	private MessageManager bundle_dialog_label = MessageManager.getInstance("dialog_label");
	private MessageManager bundle_messages = MessageManager.getInstance("messages");

	private CloudResourceProvider provider;
	private String region;
	private TableViewer tableViewer;
	/**
	 * Stays null until OK succeeds with a selection, so it is null after a cancel.
	 */
	private Image output;

	public SelectAMIDialog2(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		// SWT.SINGLE keeps the selection to at most one image, so getFirstElement in okPressed is
		// the whole choice.
		tableViewer = new TableViewer(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		Table table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The two keys give the two columns, 240 pixels each, in the order the label provider
		// expects: index 0, then 1.
		for (String key : new String[] {"image_id", "name"}) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(240);
			column.setText(bundle_dialog_label.getString("dialog.select_ami.column." + key));
		}
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new ImageLabelProvider());
		// This runs during open, so provider must already be non-null here.
		tableViewer.setInput(provider.getImages(region));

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
		// The early return skips close, so the user can pick a row and press OK again.
		if (selection.isEmpty()) {
			MessageDialog.openError(null, Messages.getString("failed"), bundle_messages.getString("dialogs.must_fully_input"));
			return;
		}
		output = (Image) selection.getFirstElement();
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(bundle_dialog_name.getString("select_ami"));
	}

	/**
	 * Must be set before open: the images are read through it.
	 */
	public void setCloudInfoProvider(CloudResourceProvider provider) {
		this.provider = provider;
	}

	/**
	 * The name of the region whose images are listed. Call before open.
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	public Image getOutput() {
		return output;
	}

	private static class ImageLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public org.eclipse.swt.graphics.Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			Image image = (Image) element;
			// Column 0 shows the image id, and any other index (here only 1) shows the name.
			return columnIndex == 0 ? image.getImageId() : image.getName();
		}
	}
}
