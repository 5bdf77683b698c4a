/*
 * Lists the EC2 availability zones of one region for a user and returns only each zone's name,
 * wrapped in a DescribeAvailabilityZonesResult.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

public class DescribeAvailabilityZonesRequest extends CloudRequest {

	// リージョン名
	private String region;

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
	 * @see com.albelor.cloud.factory.CloudRequest#execute(CloudUser)
	 */
	@Override
	public DescribeAvailabilityZonesResult execute(CloudUser user) throws CloudManagerFault {
		// 可用域情報の取得
		AvailabilityZone[] availabilityZones = AmazonEC2Provider.getAmazonEC2Provider().
				getAvailabilityZones(user, region);

		DescribeAvailabilityZonesResult result = new DescribeAvailabilityZonesResult();
		// Only the zone name is copied into the bean, and zones keep the order in which EC2
		// returned them.
		for (AvailabilityZone awsAZ : availabilityZones) {
			com.albelor.cloud.bean.AvailabilityZone  az =
					new com.albelor.cloud.bean.AvailabilityZone();
			az.setZoneName(awsAZ.getZoneName());

			// 可用域情報のセット
			result.getAvailabilityZones().add(az);
		}

		return result;
	}
}
