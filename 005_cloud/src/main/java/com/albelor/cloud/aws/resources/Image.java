package com.albelor.cloud.aws.resources;

import java.io.Serializable;

/**
 * A machine image (AMI) of a region: its id and name.
 */
public class Image implements Serializable {
	private static final long serialVersionUID = -4911244710451740326L;
	private String imageId;
	private String name;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
