/*
 * Lets clients in the same container read and change a cloud template entity through accessors
 * that match CloudTemplateBean, including whole-holder access through getDetail and setDetail.
 * Unlike the bean, it exposes no context or lifecycle methods, since the container drives those.
 */
package com.albelor.cloud.ejb.entity;

/**
 * CloudTemplate local interface.
 *
 */
public interface CloudTemplateLocal extends javax.ejb.EJBLocalObject {

	public String getTemplateId();

	public void setTemplateId(String templateId);

	public String getTemplateName();

	public void setTemplateName(String templateName);

	public String getCloudId();

	public String getCloudAccountId();

	public void setCloudAccountId(String cloudAccountId);

	public void setCloudId(String cloudId);

	public String getCloudUserId();

	public void setCloudUserId(String cloudUserId);

	public String getImageId();

	public void setImageId(String imageId);

	public String getJobUnitId();

	public void setJobUnitId(String jobUnitId);

	public String getLaunchJobId();

	public void setLaunchJobId(String launchJobId);

	public String getStartJobId();

	public void setStartJobId(String startJobId);

	public String getStopJobId();

	public void setStopJobId(String stopJobId);

	public String getRegion();

	public void setRegion(String region);

	public java.util.Date getRegDate();

	public void setRegDate(java.util.Date regDate);

	public java.util.Date getUpdateDate();

	public void setUpdateDate(java.util.Date updateDate);

	public String getRegUser();

	public void setRegUser(String regUser);

	public String getUpdateUser();

	public void setUpdateUser(String updateUser);

	/**
	 * In CloudTemplateBean this returns the bean's own holder rather than a copy.
	 */
	public CloudTemplateData getDetail();

	/**
	 * In CloudTemplateBean the given holder replaces the current one by reference.
	 */
	public void setDetail(CloudTemplateData detail);

}
