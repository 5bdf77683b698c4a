package com.albelor.fault;

/**
 * The manager user lacks a role that the operation demands.
 */
public class InvalidRole extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidRole(String message) {
		super(message);
	}
}
