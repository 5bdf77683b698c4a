/*
 * Request bean for restoring an instance from an image, with the same fields and caps as
 * CreateInstanceRequest, except that node and instance details are only @IntoEntity, without
 * @NotNull. Region and image id are required; zone and subnet are optional.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;

public class RestoreInstanceRequest {
	private NodeDetail nodeDetail;
	private InstanceDetail instanceDetail;
	private String region;
	private String availabilityZone;
	private String subnetId;
	private String imageId;

	@IntoEntity
	public NodeDetail getNodeDetail(){
		return nodeDetail;
	}
	public void setNodeDetail(NodeDetail _nodeDetail){
		this.nodeDetail = _nodeDetail;
	}
	
	@IntoEntity
	public InstanceDetail getInstanceDetail(){
		return instanceDetail;
	}
	public void setInstanceDetail(InstanceDetail _instanceDetail){
		this.instanceDetail = _instanceDetail;
	}
	

	@NotNull
	@Size(max=64)
	public String getRegion(){
		return region;
	}
	public void setRegion(String _region){
		this.region = _region;
	}
	
	@Size(max=64)
	public String getAvailabilityZone(){
		return availabilityZone;
	}
	public void setAvailabilityZone(String _availabilityZone){
		this.availabilityZone = _availabilityZone;
	}

	@Size(max=64)
	public String getSubnetId(){
		return subnetId;
	}
	public void setSubnetId(String _subnetId){
		this.subnetId = _subnetId;
	}

	/**
	 * imageId allows 128 characters, twice the 64 of the region, zone and subnet fields.
	 */
	@NotNull
	@Size(max=128)
	public String getImageId(){
		return imageId;
	}
	public void setImageId(String _imageId){
		this.imageId = _imageId;
	}
}
