/*
 * Lists the key pairs the given user's credentials can see in the set region. Only the names come
 * back, each wrapped in a KeyPair bean inside a DescribeKeyPairsResult. No filters are supported,
 * so the unfiltered describeKeyPairs call is always used.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

public class DescribeKeyPairsRequest extends CloudRequest {

	private String region;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public DescribeKeyPairsResult execute(CloudUser user) throws CloudManagerFault {
		AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
				new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
		com.amazonaws.services.ec2.model.DescribeKeyPairsResult awsResult = ec2.describeKeyPairs();

		DescribeKeyPairsResult result = new DescribeKeyPairsResult();
		// Only keyName is carried over; the other fields of KeyPairInfo are dropped.
		for (KeyPairInfo awsKeyPair: awsResult.getKeyPairs()) {
			KeyPair kp = new KeyPair();
			kp.setKeyName(awsKeyPair.getKeyName());
			result.getKeyPairs().add(kp);
		}

		return result;
	}
}
