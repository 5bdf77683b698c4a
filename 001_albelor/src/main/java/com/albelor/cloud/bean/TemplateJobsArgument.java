/*
 * Pairs one job id with one argument string for template and stop requests.
 */
package com.albelor.cloud.bean;

public class TemplateJobsArgument {
	private String jobId;
	private String arg;

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}

	public String getArg() {
		return arg;
	}
}
