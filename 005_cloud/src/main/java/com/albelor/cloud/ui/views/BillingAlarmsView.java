package com.albelor.cloud.ui.views;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.IBillingAlarm;
import com.albelor.cloud.aws.presenter.IBillingAlarmService;
import com.albelor.cloud.aws.presenter.IElement;

/**
 * The billing alarms of the cloud user, one per row. Its selection holds IBillingAlarm elements,
 * as the delete action expects.
 */
public class BillingAlarmsView extends TableViewBase {
	public static final String Id = "com.albelor.cloud.ui.views.BillingAlarmsView";

	@Override
	protected String[] getColumnKeys() {
		return new String[] {"views.billing_alarms.column.alarm_id"};
	}

	@Override
	protected IElement[] getRoots() {
		return new IElement[] {Activator.getDefault().getCloudManager().getInventory().getFolder(IBillingAlarmService.class)};
	}

	@Override
	protected Object[] getElements(IElement root) {
		return ((IBillingAlarmService) root).getBillingAlarms();
	}

	@Override
	protected String getColumnText(Object element, int columnIndex) {
		return ((IBillingAlarm) element).getAlarmId();
	}
}
