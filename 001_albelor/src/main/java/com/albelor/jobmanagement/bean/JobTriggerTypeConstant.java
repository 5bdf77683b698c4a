package com.albelor.jobmanagement.bean;

/**
 * Descriptions of the ways a job run is started.
 */
public class JobTriggerTypeConstant {
	/** started by hand */
	public static final String STRING_MANUAL = "Manual";
}
