package com.albelor.cloud.bean;

/**
 * A failure of a cloud-management operation; the message or the cause tells what failed.
 */
public class CloudManagerFault extends Exception {
	private static final long serialVersionUID = 1L;

	public CloudManagerFault(String message) {
		super(message);
	}

	public CloudManagerFault(Throwable cause) {
		super(cause);
	}
}
