/*
 * Reads the billingalarm_servicename property as a comma-separated list and returns each entry
 * with surrounding whitespace trimmed; no cloud call is made and the user is ignored.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.common.util.CloudPropertyConstants;

public class DescribeServiceNamesRequest extends CloudRequest {

	@Override
	public DescribeServiceNamesResult execute(CloudUser user) throws CloudManagerFault {
		String serviceNamesString =  CloudPropertyConstants.billingalarm_servicename.value();
		// For example, a value of "EC2, S3 " splits into "EC2" and " S3 ", which the loop trims to
		// "EC2" and "S3".
		String[] serviceNames = serviceNamesString.split(",");

		DescribeServiceNamesResult result = new DescribeServiceNamesResult();
		for(String s : serviceNames){
			String serviceName = s.trim();
			result.getServiceNames().add(serviceName);
		}
		return result;
	}
}
