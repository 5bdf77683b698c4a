package com.albelor.cloud.bean;

/**
 * A machine image: its id and name.
 */
public class Image {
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
