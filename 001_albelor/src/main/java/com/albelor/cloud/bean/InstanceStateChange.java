/*
 * Describes one instance's transition as two InstanceStateKind values, plus its region and id. All
 * fields start null, and either state may stay null when it is not set.
 */
package com.albelor.cloud.bean;

/**
 * The state of an instance before and after a start or stop.
 */
public class InstanceStateChange {
	private String region;
	private String instanceId;
	/**
	 * The state after the start or stop; previousState holds the state before it.
	 */
	private InstanceStateKind currentState;
	private InstanceStateKind previousState;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public InstanceStateKind getCurrentState() {
		return currentState;
	}

	public void setCurrentState(InstanceStateKind currentState) {
		this.currentState = currentState;
	}

	public InstanceStateKind getPreviousState() {
		return previousState;
	}

	public void setPreviousState(InstanceStateKind previousState) {
		this.previousState = previousState;
	}
}
