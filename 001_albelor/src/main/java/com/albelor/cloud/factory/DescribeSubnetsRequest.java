/*
 * Lists subnets in the set region for the given user and returns each as a Subnet bean. Each bean
 * holds the subnet id, VPC id, availability zone and CIDR block. Unlike the image and snapshot
 * requests, this one builds an SDK request only when filters are present; otherwise it calls the
 * no-argument describeSubnets. Callers set the region, and may add filters, before execute.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Subnet;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

import java.util.ArrayList;
import java.util.List;

public class DescribeSubnetsRequest extends CloudRequest {

	private String region;
	/**
	 * Must not be null: execute calls filters.isEmpty() directly, so setFilters(null) would make
	 * execute throw NullPointerException.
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
	public DescribeSubnetsResult execute(CloudUser user) throws CloudManagerFault {
		com.amazonaws.services.ec2.model.DescribeSubnetsResult awsResult = null;
		// The client is fetched before the branch, so both paths share the same credentials and
		// region.
		AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
				new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
		// With at least one filter, each bean filter is turned into an SDK Filter of the same name
		// and values and sent in a built request.
		if (!filters.isEmpty()) {
			com.amazonaws.services.ec2.model.DescribeSubnetsRequest awsRequest = new com.amazonaws.services.ec2.model.DescribeSubnetsRequest();

			for (Filter f : getFilters()) {
				com.amazonaws.services.ec2.model.Filter awsFilter = new com.amazonaws.services.ec2.model.Filter(f.getName(), f.getValues());
				awsRequest.getFilters().add(awsFilter);
			}
			awsResult = ec2.describeSubnets(awsRequest);
		} else {
			// With no filters, the overload without arguments is called instead of sending an
			// empty request.
			awsResult = ec2.describeSubnets();
		}

		DescribeSubnetsResult subnetsResult = new DescribeSubnetsResult();
		// Four fields are copied from each SDK Subnet; all others are dropped.
		for (Subnet awsSubnet: awsResult.getSubnets()) {
			com.albelor.cloud.bean.Subnet subnet = new com.albelor.cloud.bean.Subnet();
			subnet.setSubnetId(awsSubnet.getSubnetId());
			subnet.setVpcId(awsSubnet.getVpcId());
			subnet.setAvailabilityZone(awsSubnet.getAvailabilityZone());
			subnet.setCidrBlock(awsSubnet.getCidrBlock());
			subnetsResult.getSubnets().add(subnet);
		}

		return subnetsResult;
	}
}
