package com.albelor.fault;

/**
 * The facility is still used and cannot be deleted.
 */
public class UsedFacility extends Exception {
	private static final long serialVersionUID = 1L;
}
