/*
 * Local client view of a cloud instance entity, mirroring the accessors of CloudInstanceBean: one
 * getter and setter per column plus getDetail and setDetail for the whole CloudInstanceData.
 * Clients obtain it from CloudInstanceLocalHome.
 */
package com.albelor.cloud.ejb.entity;

import java.util.Date;

import javax.ejb.EJBLocalObject;

public interface CloudInstanceLocal extends EJBLocalObject {
	public String getInstanceId();
	public void setInstanceId(String instanceId);
	public String getInstanceName();
	public void setInstanceName(String InstanceName);
	public String getCloudAccountId();
	public void setCloudAccountId(String cloudAccountId);
	public String getFacilityId();
	public void setFacilityId(String facilityId);
	public String getRegion();
	public void setRegion(String region);
	public String getAvailabilityZone();
	public void setAvailabilityZone(String availabilityZone);
	public String getCloudId();
	public void setCloudId(String CloudId);
	public String getCloudUserId();
	public void setCloudUserId(String cloudUserId);
	/**
	 * Status is a primitive short here, as in the bean, so it is never null and defaults to 0.
	 */
	public short getRegistStatus();
	public void setRegistStatus(short registStatus);
	public String getTemplateId();
	public void setTemplateId(String templateId);
	public Date getRegDate();
	public void setRegDate(Date regDate);
	public Date getUpdateDate();
	public void setUpdateDate(Date updateDate);
	public String getRegUser();
	public void setRegUser(String regUser);
	public String getUpdateUser();
	public void setUpdateUser(String updateUser);
	/**
	 * In the bean, getDetail returns its live data object and setDetail stores the given
	 * reference, so local callers share that object with the entity.
	 */
	public CloudInstanceData getDetail();
	public void setDetail(CloudInstanceData detail);
}
