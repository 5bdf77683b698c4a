package com.albelor.cloud.aws.presenter;

/**
 * Failure of a model operation, for instance a failed call of the manager. Unchecked, so model
 * methods throw it without declaring it.
 */
public class CloudModelException extends RuntimeException {

	private static final long serialVersionUID = -6390420133316462374L;

	private String errorCode;

	public CloudModelException() {
		super();
	}

	public CloudModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public CloudModelException(String message) {
		super(message);
	}

	public CloudModelException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param errorCode names the failure, e.g. "FacilityRoot.InvalidRootScope.NotFound"
	 */
	public CloudModelException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
