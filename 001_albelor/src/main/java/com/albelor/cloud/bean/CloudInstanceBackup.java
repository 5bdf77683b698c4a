/*
 * Wraps a persisted CloudInstanceBackupData row as a serializable bean and adds two values, image
 * type and platform, that exist only on the bean. Every other accessor forwards to the row without
 * conversion, except the registration date, which is exposed as epoch milliseconds. Unlike the
 * other beans here, it carries no validation annotations. getTableData hands out the live row and
 * is hidden from XML binding.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.ejb.entity.CloudInstanceBackupData;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

public class CloudInstanceBackup implements Serializable {
	private static final long serialVersionUID = 6230403498595911981L;

	/**
	 * Backing row for everything except imageType and platform. The setters write into it
	 * directly.
	 */
	private CloudInstanceBackupData tableData;
	/**
	 * Neither this field nor platform is touched by any tableData call, so both start null and are
	 * set only through their own setters.
	 */
	private String imageType;
	private String platform;

	public CloudInstanceBackup() {
		tableData = new CloudInstanceBackupData();
	}

	/**
	 * Holds a new CloudInstanceBackupData built from the argument rather than the argument object.
	 * The bean-only fields start null.
	 */
	public CloudInstanceBackup(CloudInstanceBackupData tableData){
		this.tableData = new CloudInstanceBackupData(tableData);
	}

	public String getImageId() {
		return tableData.getImageId();
	}
	public void setImageId(String imageId) {
		tableData.setImageId(imageId);
	}
	public String getImageName() {
		return tableData.getImageName();
	}
	public void setImageName(String imageName) {
		tableData.setImageName(imageName);
	}
	public String getCloudId() {
		return tableData.getCloudId();
	}
	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}
	public String getCloudUserId() {
		return tableData.getCloudUserId();
	}
	/**
	 * The argument is stored as the row's cloud user id.
	 */
	public void setCloudUserId(String accessKey) {
		tableData.setCloudUserId(accessKey);
	}
	public String getFacilityId() {
		return tableData.getFacilityId();
	}
	public void setFacilityId(String facilityId) {
		tableData.setFacilityId(facilityId);
	}
	public String getFacilityName() {
		return tableData.getFacilityName();
	}
	public void setFacilityName(String facilityName) {
		tableData.setFacilityName(facilityName);
	}
	public String getInstanceId() {
		return tableData.getInstanceId();
	}
	public void setInstanceId(String instanceId) {
		tableData.setInstanceId(instanceId);
	}
	public String getInstanceName() {
		return tableData.getInstanceName();
	}
	public void setInstanceName(String instanceName) {
		tableData.setInstanceName(instanceName);
	}
	public String getDescription() {
		return tableData.getDescription();
	}
	public void setDescription(String description) {
		tableData.setDescription(description);
	}
	public String getRegion() {
		return tableData.getRegion();
	}
	public void setRegion(String region) {
		tableData.setRegion(region);
	}
	public String getAvailabilityZone() {
		return tableData.getAvailabilityZone();
	}
	public void setAvailabilityZone(String availabilityZone) {
		tableData.setAvailabilityZone(availabilityZone);
	}
	public String getNodeName() {
		return tableData.getNodeName();
	}
	public void setNodeName(String nodeName) {
		tableData.setNodeName(nodeName);
	}
	public String getKeyName() {
		return tableData.getKeyName();
	}
	public void setKeyName(String keyName) {
		tableData.setKeyName(keyName);
	}
	public Short getRestoreStatus() {
		// Passed through as a raw Short with no mapping to an enum, unlike the registration status
		// in CloudInstance.
		return tableData.getRestoreStatus();
	}
	public void setRestoreStatus(Short status) {
		tableData.setRestoreStatus(status);
	}
	public String getImageType(){
		return this.imageType;
	}
	public void setImageType(String imageType){
		this.imageType = imageType;
	}
	public String getPlatform(){
		return this.platform;
	}
	public void setPlatform(String platform){
		this.platform = platform;
	}
	public Long getRegDate() {
		// Converts the stored Date to epoch milliseconds, and an unset date gives null. The setter
		// accepts null to clear it.
		return tableData.getRegDate() != null ? tableData.getRegDate().getTime(): null;
	}
	public void setRegDate(Long regDate) {
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			tableData.setRegDate(new Date(regDate));
		}
	}
	public String getRegUser() {
		return tableData.getRegUser();
	}
	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}
	/**
	 * XmlTransient keeps the entity out of JAXB output, so only the bean's properties are
	 * serialized.
	 */
	@XmlTransient
	public CloudInstanceBackupData getTableData(){
		return tableData;
	}
}
