/*
 * Request bean for creating an instance from a template. It holds node and instance details marked
 * @IntoEntity, a required template id of up to 64 characters, an optional availability zone and
 * subnet, and per-job arguments. Unlike CreateInstanceRequest it carries no region or image id.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;

import java.util.List;

public class CreateInstanceByTemplateRequest {

	private NodeDetail nodeDetail;
	private InstanceDetail instanceDetail;
	private String availabilityZone;
	private String subnetId;
	private String templateId;
	/**
	 * Each entry pairs a job id with one argument string; the list carries no validation mark and
	 * is null until set.
	 */
	private List<TemplateJobsArgument> arguments;

	@NotNull
	@IntoEntity
	public NodeDetail getNodeDetail(){
		return nodeDetail;
	}

	public void setNodeDetail(NodeDetail nodeDetail){
		this.nodeDetail = nodeDetail;
	}

	@NotNull
	@IntoEntity
	public InstanceDetail getInstanceDetail(){
		return instanceDetail;
	}

	public void setInstanceDetail(InstanceDetail instanceDetail){
		this.instanceDetail = instanceDetail;
	}

	@NotNull
	@Size(max=64)
	public String getTemplateId(){
		return templateId;
	}
	public void setTemplateId(String templateId){
		this.templateId = templateId;
	}

	public List<TemplateJobsArgument> getArguments(){
		return arguments;
	}
	public void setArguments(List<TemplateJobsArgument> arguments){
		this.arguments = arguments;
	}
	
	@Size(max=64)
	public String getAvailabilityZone(){
		return availabilityZone;
	}
	public void setAvailabilityZone(String availabilityZone){
		this.availabilityZone = availabilityZone;
	}

	@Size(max=64)
	public String getSubnetId(){
		return subnetId;
	}
	public void setSubnetId(String subnetId){
		this.subnetId = subnetId;
	}
}
