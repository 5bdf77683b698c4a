package com.albelor.jobmanagement.bean;

/**
 * What starts a job run: the trigger type and its description.
 */
public class JobTriggerInfo {
	private int trigger_type;
	private String trigger_info;

	public int getTrigger_type() {
		return trigger_type;
	}
	public void setTrigger_type(int trigger_type) {
		this.trigger_type = trigger_type;
	}
	public String getTrigger_info() {
		return trigger_info;
	}
	public void setTrigger_info(String trigger_info) {
		this.trigger_info = trigger_info;
	}
}
