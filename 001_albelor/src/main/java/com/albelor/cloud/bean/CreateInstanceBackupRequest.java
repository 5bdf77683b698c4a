/*
 * Request bean for backing up one instance as a machine image. It carries region, instance id,
 * image name and an optional description, capped by @Size at 64, 64, 128 and 256, plus flags for
 * skipping the reboot and for including EBS volumes. Only description lacks @NotNull.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;

import java.io.Serializable;

public class CreateInstanceBackupRequest implements Serializable{
	private static final long serialVersionUID = 733985344566081096L;
	private String region;
	private String instanceId;
	private String imageName;
	private String description;
	/**
	 * Boolean objects rather than boolean, so a flag the caller omits stays null instead of
	 * reading as false.
	 */
	private Boolean noReboot;
	private Boolean withEBSVolume;

	/*
	 * リージョン
	 */
	@Size(max=64)
	@NotNull
	public String getRegion(){
		return this.region;
	}
	public void setRegion(String _region) {
		this.region = _region;
	}
	/*
	 * インスタンスID
	 */
	@Size(max=64)
	@NotNull
	public String getInstanceId(){
		return this.instanceId;
	}
	public void setInstanceId(String _instanceId){
		this.instanceId = _instanceId;
	}
	/*
	 * 名前
	 */
	@Size(max=128)
	@NotNull
	public String getImageName(){
		return this.imageName;
	}
	public void setImageName(String _imageName){
		this.imageName = _imageName;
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
	/*
	 * 再起動しないフラグ
	 */
	@NotNull
	public Boolean getNoReboot(){
		return this.noReboot;
	}
	public void setNoReboot(Boolean _noReboot){
		this.noReboot = _noReboot;
	}
	/*
	 * EBSボリュームを含める
	 */
	@NotNull
	public Boolean getWithEBSVolume(){
		return this.withEBSVolume;
	}
	public void setWithEBSVolume(Boolean _withEBSVolume){
		this.withEBSVolume = _withEBSVolume;
	}
}
