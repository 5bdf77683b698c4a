package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.model.InstanceType;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;

/**
 * Built from the SDK's InstanceType enum rather than a remote call, so user is unused and the list
 * follows the bundled SDK.
 */
public class DescribeInstaceTypesRequest extends CloudRequest {

	@Override
	public DescribeInstaceTypesResult execute(CloudUser user) throws CloudManagerFault {
		DescribeInstaceTypesResult result = new DescribeInstaceTypesResult();

		for (InstanceType type : InstanceType.values()) {
			result.getInstanceTypes().add(type.toString());
		}
		
		return result;
	}
}
