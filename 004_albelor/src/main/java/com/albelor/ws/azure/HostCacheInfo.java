/*
 * Holds three string constants naming disk host-caching modes: read-write, read-only and none.
 */
package com.albelor.ws.azure;

public class HostCacheInfo {

	public static final String hostCahe_READ_WRITE = "ReadWrite";
	public static final String hostCahe_READ_ONLY = "ReadOnly";
	public static final String hostCahe_NONE = "None";

}
