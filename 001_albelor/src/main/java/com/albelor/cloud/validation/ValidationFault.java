package com.albelor.cloud.validation;

/**
 * A request that fails its validation. elementId names the checked element (e.g.
 * "cloudUser.userId"), validationId the check that failed.
 */
public class ValidationFault extends Exception {
	private static final long serialVersionUID = -5542236395916702442L;

	private String elementId;
	private String validationId;

	public ValidationFault(String message) {
		super(message);
	}

	public ValidationFault(String message, Throwable cause) {
		super(message, cause);
	}

	public String getElementId() {
		return elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public String getValidationId() {
		return validationId;
	}

	public void setValidationId(String validationId) {
		this.validationId = validationId;
	}
}
