/*
 * CloudModelException subtype that offers the four usual constructors, each passing its arguments
 * straight to the superclass, and adds no state.
 */
package com.albelor.cloud.aws.presenter;

public class InvalidAccessKeyException extends CloudModelException {

	private static final long serialVersionUID = 3658666684877035890L;

	public InvalidAccessKeyException() {
		super();
	}

	public InvalidAccessKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidAccessKeyException(String message) {
		super(message);
	}

	public InvalidAccessKeyException(Throwable cause) {
		super(cause);
	}

}
