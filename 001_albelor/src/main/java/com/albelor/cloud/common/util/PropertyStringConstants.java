package com.albelor.cloud.common.util;

/**
 * string constants used to represent settings
 *
 */
public interface PropertyStringConstants {
	
	// used as switch values
	public static final String on = "on";
	/**
	 * switchValidator accepts exactly these two values and nothing else, matched case-sensitively.
	 */
	public static final String off = "off";
	
	// used as 'Public/Private' settings
	public static final String qublic = "public";
	public static final String qrivate = "private";
	
}
