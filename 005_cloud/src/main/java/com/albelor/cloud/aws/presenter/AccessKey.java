package com.albelor.cloud.aws.presenter;

/**
 * Access key id and secret key of a cloud user. Two keys are equal when both values are.
 */
public class AccessKey {
	private String accessKey;
	private String secretKey;

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AccessKey)) {
			return false;
		}
		AccessKey other = (AccessKey) obj;
		return (accessKey == null ? other.accessKey == null : accessKey.equals(other.accessKey))
				&& (secretKey == null ? other.secretKey == null : secretKey.equals(other.secretKey));
	}

	@Override
	public int hashCode() {
		return (accessKey == null ? 0 : accessKey.hashCode()) * 31 + (secretKey == null ? 0 : secretKey.hashCode());
	}
}
