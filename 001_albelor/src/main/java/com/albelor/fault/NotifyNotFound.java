package com.albelor.fault;

/**
 * The notification setting asked for does not exist.
 */
public class NotifyNotFound extends Exception {
	private static final long serialVersionUID = 1L;
}
