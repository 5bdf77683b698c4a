/*
 * Returns the string form of every constant in the EC2 SDK VolumeType enum, in declaration order;
 * the user is ignored and no remote call is made.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.model.VolumeType;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;

public class DescribeVolumeTypesRequest extends CloudRequest {

	@Override
	public DescribeVolumeTypesResult execute(CloudUser user) throws CloudManagerFault {
		DescribeVolumeTypesResult result = new DescribeVolumeTypesResult();

		for (VolumeType type : VolumeType.values()) {
			result.getVolumeTypes().add(type.toString());
		}
		
		return result;
	}
}
