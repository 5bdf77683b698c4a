package com.albelor.cloud.aws.presenter;

/**
 * What a new billing alarm is made of: the values an alarm can be modified in, its id and the id
 * of its notify group.
 */
public class CreateBillingAlarmRequest extends ModifyBillingAlarmRequest {
	private static final long serialVersionUID = -4409466017412911838L;
	private String alarmId;
	private String notifyGroupId;

	public String getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}
	public String getNotifyGroupId() {
		return notifyGroupId;
	}
	public void setNotifyGroupId(String notifyGroupId) {
		this.notifyGroupId = notifyGroupId;
	}
}
