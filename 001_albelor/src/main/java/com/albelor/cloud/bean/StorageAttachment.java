/*
 * Serializable, mutable record of one attachment. Every field is boxed or a string, so any of them
 * can be null when unknown.
 */
package com.albelor.cloud.bean;

import java.io.Serializable;

/**
 * The attachment of a storage (EBS volume) to an instance. attachTime is in epoch milliseconds.
 */
public class StorageAttachment implements Serializable {
	/**
	 * Fixed serialization version; changing it breaks reading earlier serialized forms.
	 */
	private static final long serialVersionUID = 7497460351632806318L;

	private String instanceId;
	private String device;
	private String state;
	/**
	 * Boxed Long in epoch milliseconds; null means that no time is known.
	 */
	private Long attachTime;
	/**
	 * Boxed: null is distinct from an explicit false.
	 */
	private Boolean deleteOnTerminate;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Long getAttachTime() {
		return attachTime;
	}

	public void setAttachTime(Long attachTime) {
		this.attachTime = attachTime;
	}

	public Boolean getDeleteOnTerminate() {
		return deleteOnTerminate;
	}

	public void setDeleteOnTerminate(Boolean deleteOnTerminate) {
		this.deleteOnTerminate = deleteOnTerminate;
	}
}
