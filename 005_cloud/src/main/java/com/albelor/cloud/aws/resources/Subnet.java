/*
 * A serializable holder for one subnet's id, which the resource provider fills from each
 * web-service subnet of a region.
 */
package com.albelor.cloud.aws.resources;

import java.io.Serializable;

/**
 * A VPC subnet of a region.
 */
public class Subnet implements Serializable {
	private static final long serialVersionUID = -3383962604751219218L;
	private String subnetId;

	public String getSubnetId() {
		return subnetId;
	}

	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}
}
