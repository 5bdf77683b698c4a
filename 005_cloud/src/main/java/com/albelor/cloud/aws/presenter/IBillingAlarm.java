/*
 * A billing alarm element: its alarm id and the service holding it.
 */
package com.albelor.cloud.aws.presenter;

public interface IBillingAlarm extends IElement {
	public String getAlarmId();
	public IBillingAlarmService getBillingAlarmService();
}
