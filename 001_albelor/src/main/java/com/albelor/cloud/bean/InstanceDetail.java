/*
 * Mutable launch settings with no validation. The Boolean fields are boxed, so each has three
 * states: null for unset, true and false. Only tags is initialised; every other field starts null
 * until its setter runs.
 */
package com.albelor.cloud.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Launch settings of a new instance. Null values leave the AWS defaults; tags starts empty.
 */
public class InstanceDetail implements Serializable {
	/**
	 * Fixed serialization version; changing it breaks reading earlier serialized forms.
	 */
	private static final long serialVersionUID = -8140921232337413839L;

	private String instanceType;
	private String keyName;
	private String instanceInitiatedShutdownBehavior;
	/**
	 * Boxed: null leaves the setting unset, as distinct from an explicit false.
	 */
	private Boolean disableApiTermination;
	private Boolean ebsOptimized;
	private Boolean monitoring;
	/**
	 * Starts null, unlike tags, so callers must check for null before iterating.
	 */
	private List<String> securityGroupIds;
	/**
	 * Initialised empty, so getTags().add(...) works at once; setTags can still replace it with
	 * null.
	 */
	private List<Tag> tags = new ArrayList<>();
	/**
	 * Null unless set, meaning that no root-device settings are given.
	 */
	private EbsBlockDevice rootBlockDevice;

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getInstanceInitiatedShutdownBehavior() {
		return instanceInitiatedShutdownBehavior;
	}

	public void setInstanceInitiatedShutdownBehavior(String instanceInitiatedShutdownBehavior) {
		this.instanceInitiatedShutdownBehavior = instanceInitiatedShutdownBehavior;
	}

	public Boolean getDisableApiTermination() {
		return disableApiTermination;
	}

	public void setDisableApiTermination(Boolean disableApiTermination) {
		this.disableApiTermination = disableApiTermination;
	}

	public Boolean getEbsOptimized() {
		return ebsOptimized;
	}

	public void setEbsOptimized(Boolean ebsOptimized) {
		this.ebsOptimized = ebsOptimized;
	}

	public Boolean getMonitoring() {
		return monitoring;
	}

	public void setMonitoring(Boolean monitoring) {
		this.monitoring = monitoring;
	}

	public List<String> getSecurityGroupIds() {
		return securityGroupIds;
	}

	public void setSecurityGroupIds(List<String> securityGroupIds) {
		this.securityGroupIds = securityGroupIds;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public EbsBlockDevice getRootBlockDevice() {
		return rootBlockDevice;
	}

	public void setRootBlockDevice(EbsBlockDevice rootBlockDevice) {
		this.rootBlockDevice = rootBlockDevice;
	}
}
