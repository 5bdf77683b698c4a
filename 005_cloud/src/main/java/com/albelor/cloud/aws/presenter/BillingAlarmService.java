/*
 * Keeps the model's billing alarm elements in step with the manager's records through the
 * RecordRoot hooks below, keyed by alarm id. Create and delete calls go to the manager first, then
 * to added or removed. Manager failures come back as CloudModelException.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.BillingAlarm;
import com.albelor.ws.cloud.CloudEndpoint;

import java.util.List;

/**
 * The billing alarms of the account's cloud user.
 */
public class BillingAlarmService extends RecordRoot<IBillingAlarm, BillingAlarmElement, BillingAlarm> implements IBillingAlarmService {
	private CloudResourceManager cm;

	public BillingAlarmService(CloudResourceManager cm) {
		super(IBillingAlarmService.p2.billingAlarms);
		this.cm = cm;
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return cm;
	}

	@Override
	public BillingAlarmElement[] getBillingAlarms() {
		return getElements().toArray(new BillingAlarmElement[0]);
	}

	@Override
	public IBillingAlarm createBillingAlarm(CreateBillingAlarmRequest request) {
		BillingAlarm alarm = new BillingAlarm();
		alarm.setAlarmId(request.getAlarmId());
		alarm.setAlarmName(request.getAlarmName());
		alarm.setDescription(request.getDescription());
		alarm.setTarget(request.getTarget());
		alarm.setThresholdInfoLimit(request.getThresholdInfoLimit());
		alarm.setThresholdWarnLimit(request.getThresholdWarnLimit());
		alarm.setValidFlg(request.isValidFlg());
		alarm.setNotifyGroupId(request.getNotifyGroupId());
		// The relation list is copied only when given, so a null list leaves the record's own list
		// as it is.
		if (request.getNotifyRelationInfos() != null) {
			alarm.getNotifyRelationInfos().addAll(request.getNotifyRelationInfos());
		}
		try {
			// The element wraps the record the manager returns, not the local one.
			return added(getEndpoint().addBillingAlarm(alarm));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * The manager removes a billing alarm by its alarm id.
	 */
	@Override
	public void deleteBillingAlarm(String alarmId) {
		try {
			getEndpoint().removeBillingAlarm(alarmId);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// Reached only after the manager call succeeds; on failure the element stays in the model.
		removed(alarmId);
	}

	@Override
	protected List<BillingAlarm> fetch(CloudEndpoint endpoint) throws Exception {
		return endpoint.getAllBillingAlarm();
	}

	@Override
	protected BillingAlarmElement create(BillingAlarm record) {
		return new BillingAlarmElement(this, record);
	}

	@Override
	protected String recordKey(BillingAlarm record) {
		// Record and element keys are both the alarm id, so a record matches the element wrapping
		// an alarm of the same id.
		return record.getAlarmId();
	}

	@Override
	protected String elementKey(BillingAlarmElement element) {
		return element.getAlarmId();
	}

	@Override
	protected void refresh(BillingAlarmElement element, BillingAlarm record) {
		element.setBillingAlarm(record);
	}
}
