package com.albelor.cloud.aws.presenter;

import java.util.List;

public interface IInstance extends IElement {
	/**
	 * Whether the instance is registered with the manager as a node, as the manager reports it.
	 */
	public static enum RegistStateType {
		registered,
		unregistered,
		deleted,
	}

	public IRegion getRegion();
	public String getInstanceId();
	public String getAvailabilityZone();
	public RegistStateType getRegistState();
	public BlockDeviceMapping[] getBlockDeviceMappings();
	/**
	 * Attaches the storage to this instance under the device name, e.g. /dev/sdf.
	 */
	public void attachStorage(String storageId, String deviceName);
	/**
	 * Detaches each of the storages from this instance.
	 */
	public void detachStorages(List<String> storageIds);
}
