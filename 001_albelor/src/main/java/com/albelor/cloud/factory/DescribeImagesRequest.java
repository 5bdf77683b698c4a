/*
 * Builds an EC2 image query from this request's region and filters, then runs it with the given
 * user's access and secret keys. Each image that comes back is turned into the program's own Image
 * bean, holding only the image id and name. Callers set the region, and may add filters, before
 * calling execute. The filter list starts empty, so with no filters the SDK request carries no
 * filter constraints.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Image;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

import java.util.ArrayList;
import java.util.List;

public class DescribeImagesRequest extends CloudRequest {

	private String region;
	/**
	 * Starts as an empty list so callers can add through getFilters() without first calling
	 * setFilters; setFilters swaps in the caller's list object itself.
	 */
	private List<Filter> filters = new ArrayList<Filter>();

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	@Override
	public DescribeImagesResult execute(CloudUser user) throws CloudManagerFault {
		com.amazonaws.services.ec2.model.DescribeImagesRequest awsRequest = new com.amazonaws.services.ec2.model.DescribeImagesRequest();
		// Each bean filter's name and value list are handed unchanged to an SDK Filter, so one
		// bean becomes exactly one SDK filter.
		for (Filter f : getFilters()) {
			com.amazonaws.services.ec2.model.Filter awsFilter = new com.amazonaws.services.ec2.model.Filter(f.getName(), f.getValues());
			awsRequest.getFilters().add(awsFilter);
		}

		DescribeImagesResult imageResult = new DescribeImagesResult();
		// A client is fetched on every call for this user's keys and the region field, so
		// setRegion must run before execute.
		AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
				new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
		com.amazonaws.services.ec2.model.DescribeImagesResult awsResult = ec2.describeImages(awsRequest);

		// Only imageId and name are copied; every other field of the SDK Image is dropped.
		for (Image awsImage: awsResult.getImages()) {
			com.albelor.cloud.bean.Image image = new com.albelor.cloud.bean.Image();
			image.setImageId(awsImage.getImageId());
			image.setName(awsImage.getName());
			imageResult.getImages().add(image);
		}

		return imageResult;
	}
}
