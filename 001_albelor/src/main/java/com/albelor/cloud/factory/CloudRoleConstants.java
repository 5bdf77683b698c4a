package com.albelor.cloud.factory;

/**
 * Role name strings for read, write and execute access to cloud management.
 */
public interface CloudRoleConstants {
	/** cloud management role - read */
	public static final String CLOUD_READ = "CloudManagementRead";

	/** cloud management role - write */
	public static final String CLOUD_WRITE = "CloudManagementWrite";

	/** cloud management role - execute */
	public static final String CLOUD_EXECUTE = "CloudManagementExecute";
}
