package com.albelor.cloud.util.aws;

/**
 * The error codes of AWS that the manager handles, labelled as AWS sends them.
 */
public enum AWSErrorCode {
	InvalidAMIID_NotFound("InvalidAMIID.NotFound"),
	InvalidSnapshot_NotFound("InvalidSnapshot.NotFound"),
	InvalidInstanceID_NotFound("InvalidInstanceID.NotFound"),
	InvalidVolume_NotFound("InvalidVolume.NotFound"),
	OperationNotPermitted("OperationNotPermitted");

	private final String label;

	private AWSErrorCode(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	/**
	 * Whether errorCode, as an AmazonServiceException gives it, is this code.
	 */
	public boolean match(String errorCode) {
		return label.equals(errorCode);
	}
}
