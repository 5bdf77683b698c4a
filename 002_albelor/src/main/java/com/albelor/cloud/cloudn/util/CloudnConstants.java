/*
 * Shared constants for the plugin: ids, a default region, and type/service id pairs where the VPC
 * and flat entries hold equal values. The tracking period works out as 1000*60*60*24*4L =
 * 345,600,000 ms, which is four days.
 */
package com.albelor.cloud.cloudn.util;

public interface CloudnConstants {
	public static final String pluginId_cloudn = "CLOUD_CLOUDN";

	public static final String InternalScopeText = "CLOUD_CLOUDN";

	public static final String DEFAULT_REGION = "jp-e1";

	public static final String TYPE_VPC_ID = "cloudn_vpc";
	
	public static final String SERVICE_VPC_ID = "cloudn_vpc";
	public static final String EP_TYPE_COMPUTE_VPC = "compute";
	
	public static final String TYPE_FLAT_ID = "cloudn_flat";
	
	public static final String SERVICE_FLAT_ID = "cloudn_flat";
	public static final String EP_TYPE_COMPUTE_FLAT = "compute";

	public static final String ROOT_VOLUME_TYPE = "ROOT";
	
	//TrackingJob情報を残しておく期間
	public static final Long KEEP_TRACKING_JOB_ID_PERIOD = 1000 * 60 * 60 * 24 * 4L;
}
