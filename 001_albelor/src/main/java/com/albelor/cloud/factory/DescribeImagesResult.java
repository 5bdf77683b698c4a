package com.albelor.cloud.factory;

import com.albelor.cloud.bean.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the images found. getImages returns the live list, which execute appends to.
 */
public class DescribeImagesResult extends CloudResult {

	private List<Image> images = new ArrayList<Image>();

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}
}
