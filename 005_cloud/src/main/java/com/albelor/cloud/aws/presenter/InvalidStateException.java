package com.albelor.cloud.aws.presenter;

/**
 * The model no longer matches the manager's state, so it cannot be brought up to date.
 */
public class InvalidStateException extends CloudModelException {

	private static final long serialVersionUID = 2265040914935811062L;
}
