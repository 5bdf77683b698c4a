package com.albelor.jobmanagement.bean;

/**
 * A parameter of a job unit, by parameter ID, with its value.
 */
public class JobParameterInfo {
	private String paramId;
	private String value;

	public String getParamId() {
		return paramId;
	}
	public void setParamId(String paramId) {
		this.paramId = paramId;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
