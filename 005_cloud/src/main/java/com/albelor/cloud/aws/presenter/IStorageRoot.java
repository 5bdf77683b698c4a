/*
 * Declares a root element tied to a region and a cloud resource manager that lists, creates,
 * deletes and restores storages; p2 holds the property key for its storage collection.
 */
package com.albelor.cloud.aws.presenter;

public interface IStorageRoot extends IElement {

	public interface p2 {
		public static final PropertyId2<CollectionObserver2<IStorage>> storages = new PropertyId2<>();
	}

	public IRegion getRegion();

	public ICloudResourceManager getCloudResourceManager();

	public IStorage[] getStorages();

	public IStorage createStorage(CreateStorageRequest request);

	public void deleteStorage(String storageId);

	public IStorage restore(CreateStorageRequest request);
}
