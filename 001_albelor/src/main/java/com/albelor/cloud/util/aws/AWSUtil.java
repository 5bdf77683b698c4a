package com.albelor.cloud.util.aws;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Tag;

import java.util.List;

/**
 * Helpers over AWS: IAM ARNs and EC2 tags.
 */
public class AWSUtil {

	/**
	 * An IAM ARN, "arn:aws:iam::ACCOUNT:RESOURCE"; the account's own (root) ARN ends in ":root".
	 */
	public static class AMIArn {
		public String accountId;
		private String resource;

		public AMIArn(String arn) {
			String[] parts = arn.split(":", 6);
			accountId = parts[4];
			resource = parts[5];
		}

		public boolean isRoot() {
			return "root".equals(resource);
		}
	}

	/**
	 * The account id in an IAM ARN.
	 */
	public static String getAccountIdFromIAM(String arn) {
		return new AMIArn(arn).accountId;
	}

	public static void addTag(AmazonEC2 ec2, String resourceId, String key, String value) {
		ec2.createTags(new CreateTagsRequest().withResources(resourceId).withTags(new Tag(key, value)));
	}

	public static void addTags(AmazonEC2 ec2, String resourceId, List<Tag> tags) {
		ec2.createTags(new CreateTagsRequest().withResources(resourceId).withTags(tags));
	}
}
