package com.albelor.jobmanagement.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A job or job unit: its ID, its parameters and whether it has been edited.
 */
public class JobInfo {
	private String id;
	private List<JobParameterInfo> param = new ArrayList<JobParameterInfo>();
	private boolean edit;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public List<JobParameterInfo> getParam() {
		return param;
	}
	public void setEdit(boolean edit) {
		this.edit = edit;
	}
}
