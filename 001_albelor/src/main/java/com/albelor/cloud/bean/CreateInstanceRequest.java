/*
 * Request bean for creating an instance from an image. It holds node and instance details marked
 * @IntoEntity and @NotNull, a required region, an image id of up to 128 characters, and an
 * optional zone and subnet of up to 64 each. It is not Serializable, unlike the backup request.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;

public class CreateInstanceRequest {
	private NodeDetail nodeDetail;
	private InstanceDetail instanceDetail;
	private String region;
	private String availabilityZone;
	private String subnetId;
	private String imageId;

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
	public String getRegion(){
		return region;
	}
	public void setRegion(String region){
		this.region = region;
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

	@NotNull
	@Size(max=128)	
	public String getImageId(){
		return imageId;
	}
	public void setImageId(String imageId){
		this.imageId = imageId;
	}
}
