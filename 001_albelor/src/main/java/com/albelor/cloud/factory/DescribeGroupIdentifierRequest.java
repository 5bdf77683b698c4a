/*
 * Lists EC2 security groups in one region for a user and returns each group's id and name. execute
 * gets a client from AmazonEC2Provider using the user's access and secret keys, then sends the
 * configured filters, if any, as EC2 filters.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.GroupIdentifier;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

import java.util.ArrayList;
import java.util.List;

public class DescribeGroupIdentifierRequest extends CloudRequest {

	// リージョン名
	private String region;

	// フィルタ情報
	private List<Filter> filters = new ArrayList<>();

	/**
	 * @return region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * @param region
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * @return filters
	 */
	public List<Filter> getFilters() {
		return filters;
	}

	/**
	 * @param filters セットする filters
	 */
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	/**
	 * @see com.albelor.cloud.factory.CloudRequest#execute(CloudUser)
	 */
	@Override
	public DescribeGroupIdentifierResult execute(CloudUser user) throws CloudManagerFault {
		// 結果格納用
		DescribeSecurityGroupsResult awsResult = null;

		AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider()
				.getAmazonEC2(
						new AmazonEC2Provider.CloudCredential(
								user.getAccessKey(), user.getSecretKey()),
				region);

		// フィルタ情報用
		if (!filters.isEmpty()) {
			// The filter list starts empty, so without setFilters the plain describeSecurityGroups
			// call is used. The list must not be set to null, because isEmpty is called on it.
			DescribeSecurityGroupsRequest awsRequest = new DescribeSecurityGroupsRequest();
			for (Filter f : getFilters()) {
				// Each filter keeps its name and its list of values. EC2 combines separate filters
				// with AND and the values within one filter with OR.
				com.amazonaws.services.ec2.model.Filter awsFilter =
						new com.amazonaws.services.ec2.model.Filter(f.getName(), f.getValues());
				awsRequest.getFilters().add(awsFilter);
			}
			awsResult = ec2.describeSecurityGroups(awsRequest);
		} else {
			awsResult = ec2.describeSecurityGroups();
		}
		

		DescribeGroupIdentifierResult result = new DescribeGroupIdentifierResult();
		// Only the group id and name are copied, and the other security group details, such as its
		// rules, are dropped.
		for (SecurityGroup awsSG : awsResult.getSecurityGroups()) {
			GroupIdentifier  sg =
					new GroupIdentifier();
			sg.setGroupId(awsSG.getGroupId());
			sg.setGroupName(awsSG.getGroupName());

			// セキュリティグループ情報のセット
			result.getSecurityGroups().add(sg);
		}

		return result;
	}
}
