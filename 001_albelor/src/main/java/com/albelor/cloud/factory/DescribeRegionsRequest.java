/*
 * Returns the regions that AmazonEC2Provider.getAllRegion reports for the given user, copying that
 * array into the result's region list in the same order.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

import java.util.Arrays;

public class DescribeRegionsRequest extends CloudRequest {

	@Override
	public DescribeRegionsResult execute(CloudUser user) throws CloudManagerFault {
		DescribeRegionsResult regionResult = new DescribeRegionsResult();
		regionResult.getRegions().addAll(Arrays.asList(AmazonEC2Provider.getAmazonEC2Provider().getAllRegion(user)));
		return regionResult;
	}
}
