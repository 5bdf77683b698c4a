package com.albelor.fault;

/**
 * A facility (node or scope) with the given facility ID already exists.
 */
public class FacilityDuplicate extends Exception {
	private static final long serialVersionUID = 1L;

	public FacilityDuplicate(String message) {
		super(message);
	}
}
