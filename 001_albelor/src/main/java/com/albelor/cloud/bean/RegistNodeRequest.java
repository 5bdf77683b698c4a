/*
 * Request bean for registering an existing instance as a node. Region (up to 64) and instance id
 * are @NotNull, while the node detail is marked only @IntoEntity and has no @NotNull.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;

public class RegistNodeRequest {
	private NodeDetail nodeDetail;
	private String region;
	private String instanceId;

	@IntoEntity
	public NodeDetail getNodeDetail(){
		return nodeDetail;
	}
	
	public void setNodeDetail(NodeDetail nodeDetail){
		this.nodeDetail = nodeDetail;
	}
	
	@NotNull
	@Size(max=64)
	public String getRegion(){
		return this.region;
	}
	public void setRegion(String _region){
		this.region = _region;
	}
	
	@NotNull
	public String getInstanceId(){
		return this.instanceId;
	}
	public void setInstanceId(String _instanceId){
		this.instanceId = _instanceId;
	}
}
