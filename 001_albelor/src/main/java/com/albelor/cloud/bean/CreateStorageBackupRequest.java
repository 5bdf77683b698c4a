/*
 * Request bean for snapshotting one storage volume: region name, storage id and snapshot name are
 * @NotNull, and description is the only optional field. @Size caps are 64, 64, 128 and 256 in that
 * order.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;

public class CreateStorageBackupRequest {
	private String regionName;
	private String storageId;
	private String snapshotName;
	private String description;

	/*
	 * リージョン
	 */
	@Size(max=64)
	@NotNull
	public String getRegionName(){
		return this.regionName;
	}
	public void setRegionName(String _regionName) {
		this.regionName = _regionName;
	}

	
	/*
	 * ストレージID
	 */
	@Size(max=64)
	@NotNull
	public String getStorageId(){
		return this.storageId;
	}
	public void setStorageId(String _storageId){
		this.storageId = _storageId;
	}

	
	/*
	 * 名前
	 */
	@Size(max=128)
	@NotNull
	public String getSnapshotName(){
		return this.snapshotName;
	}
	public void setSnapshotName(String _snapshotName){
		this.snapshotName = _snapshotName;
	}


	/*
	 * 記述
	 */
	@Size(max=256)
	public String getDescription(){
		return this.description;
	}
	public void setDescription(String _description){
		this.description = _description;
	}
}
