package com.albelor.fault;

/**
 * No credentials, an unknown manager user, or a wrong password.
 */
public class InvalidUserPass extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidUserPass(String message) {
		super(message);
	}
}
