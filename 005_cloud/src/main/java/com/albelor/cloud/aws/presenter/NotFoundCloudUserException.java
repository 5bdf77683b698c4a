/*
 * CloudModelException subtype that offers the four usual constructors, each passing its arguments
 * straight to the superclass, and adds no state.
 */
package com.albelor.cloud.aws.presenter;

public class NotFoundCloudUserException extends CloudModelException {

	private static final long serialVersionUID = 3658666684877035890L;

	public NotFoundCloudUserException() {
		super();
	}

	public NotFoundCloudUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotFoundCloudUserException(String message) {
		super(message);
	}

	public NotFoundCloudUserException(Throwable cause) {
		super(cause);
	}

}
