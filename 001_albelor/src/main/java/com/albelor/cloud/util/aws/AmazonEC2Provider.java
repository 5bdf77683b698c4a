package com.albelor.cloud.util.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.Region;
import com.albelor.cloud.common.util.CloudPropertyConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out EC2 clients for a user's keys and a region. Every client is sent to the endpoint of
 * the setting aws_ec2_endpoint and signs for the region asked; a client is made once per keys and
 * region and then reused.
 */
public class AmazonEC2Provider {
	/** The region asked for the list of all regions. */
	private static final String DEFAULT_REGION = "us-east-1";

	private static final AmazonEC2Provider provider = new AmazonEC2Provider();

	/**
	 * The access key and secret key of a cloud user.
	 */
	public static class CloudCredential {
		private final String accessKey;
		private final String secretKey;

		public CloudCredential(String accessKey, String secretKey) {
			this.accessKey = accessKey;
			this.secretKey = secretKey;
		}
	}

	private final Map<String, AmazonEC2> clients = new ConcurrentHashMap<String, AmazonEC2>();

	public static AmazonEC2Provider getAmazonEC2Provider() {
		return provider;
	}

	public AmazonEC2 getAmazonEC2(CloudCredential credential, String region) throws CloudManagerFault {
		String key = credential.accessKey + "\n" + credential.secretKey + "\n" + region;
		AmazonEC2 ec2 = clients.get(key);
		if (ec2 == null) {
			ec2 = AmazonEC2ClientBuilder.standard()
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(credential.accessKey, credential.secretKey)))
					.withEndpointConfiguration(new EndpointConfiguration(CloudPropertyConstants.aws_ec2_endpoint.value(), region))
					.build();
			clients.put(key, ec2);
		}
		return ec2;
	}

	public AvailabilityZone[] getAvailabilityZones(CloudUser user, String region) throws CloudManagerFault {
		AmazonEC2 ec2 = getAmazonEC2(new CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
		return ec2.describeAvailabilityZones().getAvailabilityZones().toArray(new AvailabilityZone[0]);
	}

	public Region[] getAllRegion(CloudUser user) throws CloudManagerFault {
		return getAllRegion(new CloudCredential(user.getAccessKey(), user.getSecretKey()));
	}

	public Region[] getAllRegion(CloudCredential credential) throws CloudManagerFault {
		List<Region> regions = new ArrayList<Region>();
		for (com.amazonaws.services.ec2.model.Region awsRegion : getAmazonEC2(credential, DEFAULT_REGION).describeRegions().getRegions()) {
			Region region = new Region();
			region.setRegionName(awsRegion.getRegionName());
			regions.add(region);
		}
		return regions.toArray(new Region[0]);
	}
}
