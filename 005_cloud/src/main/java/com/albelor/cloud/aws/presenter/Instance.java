/*
 * Models one instance of a region from the manager's CloudInstance record. createInstance and
 * update both feed a record through internalUpdate, which replaces every field. attachStorage and
 * detachStorages call the manager, then refresh this instance and the region's storage root, since
 * an attachment changes both.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of a region as the manager reports it.
 */
public class Instance extends Element implements IInstance {
	private InstanceRoot instanceRoot;
	private String instanceId;
	private String availabilityZone;
	private RegistStateType registState;
	private List<BlockDeviceMapping> blockDeviceMappings = new ArrayList<>();

	/**
	 * Private so that instances come only from createInstance, which fills the fields before
	 * handing the object out.
	 */
	private Instance(InstanceRoot instanceRoot) {
		this.instanceRoot = instanceRoot;
	}

	public static Instance createInstance(InstanceRoot instanceRoot, CloudInstance cloudInstance) {
		Instance instance = new Instance(instanceRoot);
		instance.internalUpdate(cloudInstance);
		return instance;
	}

	/**
	 * Takes the values of the manager's record of this instance.
	 */
	public void internalUpdate(CloudInstance cloudInstance) {
		instanceId = cloudInstance.getInstanceId();
		availabilityZone = cloudInstance.getAvailabilityZone();
		// Maps by enum constant name. A null state stays null, and a value naming no constant of
		// RegistStateType makes valueOf throw IllegalArgumentException.
		registState = cloudInstance.getRegistState() != null ? RegistStateType.valueOf(cloudInstance.getRegistState().value()) : null;
		// Built aside and then swapped in, keeping only each mapping's volume id.
		List<BlockDeviceMapping> mappings = new ArrayList<>();
		for (com.albelor.ws.cloud.BlockDeviceMapping m : cloudInstance.getBlockDeviceMappings()) {
			BlockDeviceMapping mapping = new BlockDeviceMapping();
			mapping.setVolumeId(m.getVolumeId());
			mappings.add(mapping);
		}
		blockDeviceMappings = mappings;
	}

	@Override
	public void update() throws CloudModelException {
		try {
			// Looks the instance up by region name and instance id; the UpdateEvent fires only if
			// the read succeeds.
			internalUpdate(getEndpoint().getInstance(getRegion().getRegionName(), instanceId));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		super.update();
	}

	@Override
	public Region getRegion() {
		return instanceRoot.getRegion();
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public String getAvailabilityZone() {
		return availabilityZone;
	}

	@Override
	public RegistStateType getRegistState() {
		return registState;
	}

	@Override
	public BlockDeviceMapping[] getBlockDeviceMappings() {
		return blockDeviceMappings.toArray(new BlockDeviceMapping[0]);
	}

	/**
	 * Attaches the storage on the manager, then reads this instance and the region's storages again.
	 */
	@Override
	public void attachStorage(String storageId, String deviceName) {
		try {
			getEndpoint().attachStorage(getRegion().getRegionName(), instanceId, storageId, deviceName);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		update();
		getRegion().getStorageRoot().update();
	}

	/**
	 * Detaches the storages on the manager, then reads this instance and the region's storages again.
	 */
	@Override
	public void detachStorages(List<String> storageIds) {
		try {
			// Detached one by one. If one call fails, earlier ones stay detached and neither
			// refresh runs. An empty list makes no manager call but still refreshes.
			for (String storageId : storageIds) {
				getEndpoint().detachStorage(getRegion().getRegionName(), instanceId, storageId);
			}
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		update();
		getRegion().getStorageRoot().update();
	}

	private CloudEndpoint getEndpoint() {
		return instanceRoot.getCloudResourceManager().getEndpoint(CloudEndpoint.class);
	}
}
