package com.albelor.cloud.bean;

import java.io.Serializable;

/**
 * Settings for one EBS volume. All fields are wrapper types, so null stands for a value not given;
 * nothing here checks size, type or iops ranges.
 */
public class EbsBlockDevice implements Serializable {
	private static final long serialVersionUID = -6330964715246791984L;
	
	// ボリュームサイズ
	private Integer volumeSize;
	// 削除有無
	private Boolean deleteOnTermination;
	// ボリュームタイプ
	private String volumeType;
	// iops
	private Integer iops;
	
	/**
	 * @param volumeSize セットする volumeSize
	 */
	public void setVolumeSize(Integer volumeSize) {
		this.volumeSize = volumeSize;
	}
	/**
	 * @return volumeSize
	 */
	public Integer getVolumeSize() {
		return volumeSize;
	}

	/**
	 * @param deleteOnTermination セットする deleteOnTermination
	 */
	public void setDeleteOnTermination(Boolean deleteOnTermination) {
		this.deleteOnTermination = deleteOnTermination;
	}
	/**
	 * @return deleteOnTermination
	 */
	public Boolean getDeleteOnTermination() {
		return deleteOnTermination;
	}
	
	/**
	 * @param volumeType セットする volumeType
	 */
	public void setVolumeType(String volumeType) {
		this.volumeType = volumeType;
	}
	/**
	 * @return volumeType
	 */
	public String getVolumeType() {
		return volumeType;
	}
	
	/**
	 * @param iops セットする iops
	 */
	public void setIops(Integer iops) {
		this.iops = iops;
	}
	/**
	 * @return iops
	 */
	public Integer getIops() {
		return iops;
	}

}
