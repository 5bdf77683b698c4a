/*
 * Bean over one CloudTemplateData row. Each accessor delegates to the wrapped row, and the
 * registration and update dates are converted between Date and epoch milliseconds. Getters carry
 * validation annotations whose elementId names the field in a "cloudTemplate." form, with maximum
 * lengths and required or read-only markers. getTableData returns the wrapped row itself.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.ejb.entity.CloudTemplateData;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.ReadOnly;
import com.albelor.cloud.validation.annotation.Size;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

public class CloudTemplate implements Serializable {
	private static final long serialVersionUID = -5384633651482295932L;

	private CloudTemplateData tableData;
	
	public CloudTemplate() {
		// The no-argument constructor starts from an empty row.
		this.tableData = new CloudTemplateData();
	}
	
	public CloudTemplate(CloudTemplateData tableData) {
		// The given row is passed to the CloudTemplateData constructor, and the bean wraps the
		// result.
		this.tableData = new CloudTemplateData(tableData);
	}
	
	/**
	 * The template ID is required and capped at 64 characters; both constraints report under the
	 * same elementId.
	 */
	@Size(elementId = "cloudTemplate.templateId", max = 64)
	@NotNull(elementId = "cloudTemplate.templateId")
	public String getTemplateId() {
		return tableData.getTemplateId();
	}
	
	public void setTemplateId(String templateId) {
		tableData.setTemplateId(templateId);
	}

	@Size(elementId = "cloudTemplate.templateName", max = 128)
	public String getTemplateName() {
		return tableData.getTemplateName();
	}

	public void setTemplateName(String templateName) {
		tableData.setTemplateName(templateName);
	}

	public String getCloudId() {
		return tableData.getCloudId();
	}

	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}

	@Size(elementId = "cloudTemplate.cloudUserId", max = 128)
	public String getCloudUserId() {
		return tableData.getCloudUserId();
	}

	/**
	 * The argument is stored as the cloud user ID, which the getter caps at 128 characters.
	 */
	public void setCloudUserId(String accessKey) {
		tableData.setCloudUserId(accessKey);
	}

	@Size(elementId = "cloudTemplate.imageId", max = 64)
	public String getImageId() {
		return tableData.getImageId();
	}

	public void setImageId(String imageId) {
		tableData.setImageId(imageId);
	}

	/**
	 * Unlike the launch, start and stop job IDs, the job unit ID carries no length limit.
	 */
	public String getJobUnitId() {
		return tableData.getJobUnitId();
	}

	public void setJobUnitId(String jobUnitId) {
		tableData.setJobUnitId(jobUnitId);
	}

	@Size(elementId = "cloudTemplate.launchJobId", max = 64)
	public String getLaunchJobId() {
		return tableData.getLaunchJobId();
	}

	public void setLaunchJobId(String launchJobId) {
		tableData.setLaunchJobId(launchJobId);
	}
	
	@Size(elementId = "cloudTemplate.startJobId", max = 64)
	public String getStartJobId() {
		return tableData.getStartJobId();
	}

	public void setStartJobId(String startJobId) {
		tableData.setStartJobId(startJobId);
	}
	
	@Size(elementId = "cloudTemplate.stopJobId", max = 64)
	public String getStopJobId() {
		return tableData.getStopJobId();
	}
	
	public void setStopJobId(String stopJobId) {
		tableData.setStopJobId(stopJobId);
	}

	/**
	 * Region has a required marker but no length cap.
	 */
	@NotNull(elementId = "cloudTemplate.region")
	public String getRegion() {
		return tableData.getRegion();
	}

	public void setRegion(String region) {
		tableData.setRegion(region);
	}

	/**
	 * Audit getters are marked ReadOnly, yet their setters still write the row directly.
	 */
	@ReadOnly
	public Long getRegDate() {
		return (tableData.getRegDate() != null) ? tableData.getRegDate().getTime() : null;
	}
		
	public void setRegDate(Long regDate) {
		// Null clears the registration date; otherwise, for example, 1000L is stored as a Date one
		// second after the epoch.
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			tableData.setRegDate(new Date(regDate));
		}		
	}
			
	@ReadOnly
	public Long getUpdateDate() {
		return (tableData.getUpdateDate() != null) ? tableData.getUpdateDate().getTime() : null;
	}
		
	public void setUpdateDate(Long updateDate) {
		// Same conversion for the update date: null clears it, and any other value is wrapped in a
		// new Date.
		if (updateDate == null) {
			tableData.setUpdateDate(null);
		} else {
			tableData.setUpdateDate(new Date(updateDate));
		}		
	}
			
	@ReadOnly
	public String getRegUser() {
		return tableData.getRegUser();
	}
	
	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}
	
	@ReadOnly
	public String getUpdateUser() {
		return tableData.getUpdateUser();
	}
	
	public void setUpdateUser(String updateUser) {
		tableData.setUpdateUser(updateUser);
	}
	
	/**
	 * Excluded from XML binding; returns the live wrapped row.
	 */
	@XmlTransient
	public CloudTemplateData getTableData() {
		return tableData;
	}
}
