/*
 * Wraps the manager's billing alarm record for the model, answering from whichever record was set
 * last.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.BillingAlarm;

/**
 * A billing alarm as the manager reports it.
 */
public class BillingAlarmElement extends Element implements IBillingAlarm {
	private BillingAlarmService billingAlarmService;
	private BillingAlarm billingAlarm;

	public BillingAlarmElement(BillingAlarmService billingAlarmService, BillingAlarm billingAlarm) {
		this.billingAlarmService = billingAlarmService;
		this.billingAlarm = billingAlarm;
	}

	/**
	 * Package-private so the service can swap in a newer record on refresh, while the element
	 * object itself stays the same.
	 */
	void setBillingAlarm(BillingAlarm billingAlarm) {
		this.billingAlarm = billingAlarm;
	}

	@Override
	public String getAlarmId() {
		return billingAlarm.getAlarmId();
	}

	@Override
	public BillingAlarmService getBillingAlarmService() {
		return billingAlarmService;
	}
}
