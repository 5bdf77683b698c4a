package com.albelor.fault;

/**
 * No facility (node or scope) has the given facility ID.
 */
public class FacilityNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public FacilityNotFound(String message) {
		super(message);
	}
}
