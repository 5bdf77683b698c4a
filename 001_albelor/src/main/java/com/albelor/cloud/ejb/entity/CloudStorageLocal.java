package com.albelor.cloud.ejb.entity;

import javax.ejb.EJBLocalObject;

/**
 * ローカルインタフェース
 * 
 */
public interface CloudStorageLocal extends EJBLocalObject {

	/**
	 * getter メソッド
	 */
	public String getStorageId();
	/**
	 * setter メソッド
	 */
	public void setStorageId(String storageId);
	/**
	 * getter メソッド
	 */
	public String getCloudAccountId();
	/**
	 * setter メソッド
	 */
	public void setCloudAccountId(String cloudAccountId);
	/**
	 * getter メソッド
	 */
	public String getStorageName();
	/**
	 * setter メソッド
	 */
	public void setStorageName(String storageName);
	/**
	 * getter メソッド
	 */
	public String getStorageType();
	/**
	 * setter メソッド
	 */
	public void setStorageType(String storageType);
	/**
	 * getter メソッド
	 */
	public String getCloudId();
	/**
	 * setter メソッド
	 */
	public void setCloudId(String cloudId);
	/**
	 * getter メソッド
	 */
	public String getCloudUserId();
	/**
	 * setter メソッド
	 */
	public void setCloudUserId(String cloudUserId);
	/**
	 * getter メソッド
	 */
	public String getFacilityId();
	/**
	 * setter メソッド
	 */
	public void setFacilityId(String facilityId);
	/**
	 * getter メソッド
	 */
	public Integer getDeviceIndex();
	/**
	 * setter メソッド
	 */
	public void setDeviceIndex(Integer deviceIndex);
	/**
	 * getter メソッド
	 */
	public String getDeviceType();
	/**
	 * setter メソッド
	 */
	public void setDeviceType(String deviceType);
	/**
	 * getter メソッド
	 */
	public String getDeviceName();
	/**
	 * setter メソッド
	 */
	public void setDeviceName(String deviceName);
	/**
	 * getter メソッド
	 */
	public String getRegion();
	/**
	 * setter メソッド
	 */
	public void setRegion(String region);
	/**
	 * getter メソッド
	 */
	public String getAvailabilityZone();
	/**
	 * setter メソッド
	 */
	public void setAvailabilityZone(String availabilityZone);
	/**
	 * getter メソッド
	 */
	public short getRegistStatus();
	/**
	 * setter メソッド
	 */
	public void setRegistStatus(short registStatus);
	/**
	 * getter メソッド
	 */
	public java.util.Date getRegDate();
	/**
	 * setter メソッド
	 */
	public void setRegDate(java.util.Date regDate);
	/**
	 * getter メソッド
	 */
	public java.util.Date getUpdateDate();
	/**
	 * setter メソッド
	 */
	public void setUpdateDate(java.util.Date updateDate);
	/**
	 * getter メソッド
	 */
	public String getRegUser();
	/**
	 * setter メソッド
	 */
	public void setRegUser(String regUser);
	/**
	 * getter メソッド
	 */
	public String getUpdateUser();
	/**
	 * setter メソッド
	 */
	public void setUpdateUser(String updateUser);
	
	/**
	 * 属性情報を属性情報 Data Transfer Objectとして
	 * 取得します。<BR>
	 * 
	 */
	public CloudStorageData getDetail();

	/**
	 * 引数から属性情報を取得し、エンティティBeanの
	 * フィールドに設定します。<BR>
	 * 
	 * @param detail 属性情報 Data Transfer Object
	 */
	public void setDetail(CloudStorageData detail);
}
