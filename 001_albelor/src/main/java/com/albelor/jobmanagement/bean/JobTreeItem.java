package com.albelor.jobmanagement.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One job in a job tree, with its child jobs.
 */
public class JobTreeItem {
	private JobInfo data;
	private List<JobTreeItem> children = new ArrayList<JobTreeItem>();

	public JobInfo getData() {
		return data;
	}
	public void setData(JobInfo data) {
		this.data = data;
	}
	public List<JobTreeItem> getChildren() {
		return children;
	}
}
