package com.albelor.fault;

/**
 * An unexpected failure of the platform (database or naming), carried as the cause.
 */
public class HinemosUnknown extends Exception {
	private static final long serialVersionUID = 1L;

	public HinemosUnknown(Throwable cause) {
		super(cause);
	}
}
