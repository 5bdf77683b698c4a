package com.albelor.fault;

/**
 * A setting handed to the platform is not valid.
 */
public class InvalidSetting extends Exception {
	private static final long serialVersionUID = 1L;
}
