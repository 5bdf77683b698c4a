/*
 * Carries the fields of a request to start one instance in a region, along with a flag for running
 * a job, the job's id and its template job arguments; only the region and instance id getters are
 * marked NotNull.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.NotNull;

import java.util.List;

public class StartInstanceRequest {
	private String region;
	private String instanceId;
	/**
	 * Defaults to false, so a request that never sets it asks for no job, though setRunJobFlg can
	 * still store null.
	 */
	private Boolean runJobFlg = false;
	private String jobId;
	private List<TemplateJobsArgument> arguments;

	
	@NotNull
	public String getRegion(){
		return this.region;
	}
	
	public void setRegion(String region){
		this.region = region;
	}
	
	@NotNull
	public String getInstanceId(){
		return this.instanceId;
	}
	
	public void setInstanceId(String instanceId){
		this.instanceId = instanceId;
	}

	public Boolean getRunJobFlg() {
		return runJobFlg;
	}
	
	public void setRunJobFlg(Boolean runJobFlg) {
		this.runJobFlg = runJobFlg;
	}
	
	public String getJobId(){
		return this.jobId;
	}
	
	public void setJobId(String jobId){
		this.jobId = jobId;
	}

	public void setArguments(List<TemplateJobsArgument> arguments){
		this.arguments = arguments;
	}
	public List<TemplateJobsArgument> getArguments(){
		return arguments;
	}
	
	
}
