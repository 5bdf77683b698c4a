package com.albelor.cloud.factory;

/**
 * Whether the running thread works for the auto-detection (the scheduled sync with AWS), so that
 * what it registers on its own is logged as such.
 */
public class ActionMode {
	private static final ThreadLocal<Boolean> autoDetection = new ThreadLocal<Boolean>();

	public static boolean isAutoDetection() {
		return Boolean.TRUE.equals(autoDetection.get());
	}

	public static void enterAutoDetection() {
		autoDetection.set(Boolean.TRUE);
	}

	public static void leaveAutoDetection() {
		autoDetection.remove();
	}
}
