package com.albelor.cloud.aws.presenter;

import java.io.Serializable;

/**
 * The argument given to one job of a template when an instance is created from it.
 */
public class TemplateJobsArgument implements Serializable {
	private static final long serialVersionUID = 1163385913830516112L;
	private String jobId;
	private String arg;

	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getArg() {
		return arg;
	}
	public void setArg(String arg) {
		this.arg = arg;
	}
}
