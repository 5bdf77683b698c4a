/*
 * Holds the storages of one region as a RecordRoot keyed by storage id, read from the endpoint by
 * the region's name. createStorage and restore both turn the caller's request into the web service
 * request through toRequest and differ only in the endpoint operation called. The record the
 * endpoint returns goes into the list through added, and a deletion reaches the list only after
 * the endpoint succeeds. Endpoint exceptions become CloudModelException.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudStorage;

import java.util.List;

/**
 * The storages of one region.
 */
public class StorageRoot extends RecordRoot<IStorage, Storage, CloudStorage> implements IStorageRoot {
	private Region region;

	public StorageRoot(Region region) {
		super(IStorageRoot.p2.storages);
		this.region = region;
	}

	@Override
	public Region getRegion() {
		return region;
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return region.getCloudResourceManager();
	}

	@Override
	public Storage[] getStorages() {
		return getElements().toArray(new Storage[0]);
	}

	@Override
	public IStorage createStorage(CreateStorageRequest request) {
		try {
			// If this call is the first to read the list, added may find the new storage already
			// there and returns it without a second event.
			return added(getEndpoint().addStorage(toRequest(request)));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * Makes a storage from the request's snapshot.
	 */
	@Override
	public IStorage restore(CreateStorageRequest request) {
		try {
			// The request is built exactly as for createStorage, snapshot id included; only the
			// endpoint operation differs.
			return added(getEndpoint().restoreStorage(toRequest(request)));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	@Override
	public void deleteStorage(String storageId) {
		try {
			getEndpoint().removeStorage(region.getRegionName(), storageId);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// Reached only when the endpoint did not throw, so a failed deletion leaves the element
		// and fires nothing.
		removed(storageId);
	}

	private com.albelor.ws.cloud.CreateStorageRequest toRequest(CreateStorageRequest request) {
		com.albelor.ws.cloud.CreateStorageRequest wsRequest = new com.albelor.ws.cloud.CreateStorageRequest();
		// The region always comes from this root; the availability zone is read through a getter
		// while the other fields are read directly from the request.
		wsRequest.setRegion(region.getRegionName());
		wsRequest.setAvailabilityZone(request.getAvailabilityZone());
		wsRequest.setStorageName(request.storageName);
		wsRequest.setStorageKind(request.storageKind);
		wsRequest.setStorageSize(request.storageSize);
		wsRequest.setIops(request.iops);
		wsRequest.setSnapshotId(request.snapshotId);
		return wsRequest;
	}

	@Override
	protected List<CloudStorage> fetch(CloudEndpoint endpoint) throws Exception {
		return endpoint.getStoragesByRegion(region.getRegionName());
	}

	@Override
	protected Storage create(CloudStorage record) {
		return new Storage(this, record);
	}

	@Override
	protected String recordKey(CloudStorage record) {
		// The storage id is the key that update uses to match records to elements, so it must
		// agree with elementKey.
		return record.getStorageId();
	}

	@Override
	protected String elementKey(Storage element) {
		return element.getStorageId();
	}

	@Override
	protected void refresh(Storage element, CloudStorage record) {
		element.setCloudStorage(record);
	}
}
