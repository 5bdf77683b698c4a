/*
 * Lists the templates in the inventory's template-management folder, one row per template and one
 * column per template field. The overrides give TableViewBase the column header keys, the folder
 * as the single root, the folder's templates as rows and each cell's text.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.ITemplate;
import com.albelor.cloud.aws.presenter.ITemplateManagement;

/**
 * The templates of the cloud user, one per row.
 */
public class TemplatesView extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.TemplatesView";

	@Override
	protected String[] getColumnKeys() {
		// The order of these keys must match the case numbers in getColumnText, because both refer
		// to the same column by position.
		return new String[] {"views.templates.column.template_id", "views.templates.column.template_name",
				"views.templates.column.region", "views.templates.column.image_id", "views.templates.column.launch_job_id",
				"views.templates.column.start_job_id", "views.templates.column.stop_job_id"};
	}

	@Override
	protected IElement[] getRoots() {
		return new IElement[] {Activator.getDefault().getCloudManager().getInventory().getFolder(ITemplateManagement.class)};
	}

	@Override
	protected Object[] getElements(IElement root) {
		return ((ITemplateManagement) root).getTemplates();
	}

	@Override
	protected String getColumnText(Object element, int columnIndex) {
		ITemplate template = (ITemplate) element;
		// Indexes 0 to 5 each map to one field. Any other index, 6 for the last key here, falls to
		// the default and returns the stop job id.
		switch (columnIndex) {
		case 0:
			return template.getTemplateId();
		case 1:
			return template.getTemplateName();
		case 2:
			return template.getRegion();
		case 3:
			return template.getImageId();
		case 4:
			return template.getLaunchJobId();
		case 5:
			return template.getStartJobId();
		default:
			return template.getStopJobId();
		}
	}
}
