package com.albelor.cloud.aws.presenter;

/**
 * What a template is made of: its region, id, name, image and the ids of its launch, start and
 * stop jobs (each may be null).
 */
public class CreateTemplateRequest {
	private String region;
	private String templateId;
	private String templateName;
	private String imageId;
	private String launchJobId;
	private String startJobId;
	private String stopJobId;

	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getImageId() {
		return imageId;
	}
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	public String getLaunchJobId() {
		return launchJobId;
	}
	public void setLaunchJobId(String launchJobId) {
		this.launchJobId = launchJobId;
	}
	public String getStartJobId() {
		return startJobId;
	}
	public void setStartJobId(String startJobId) {
		this.startJobId = startJobId;
	}
	public String getStopJobId() {
		return stopJobId;
	}
	public void setStopJobId(String stopJobId) {
		this.stopJobId = stopJobId;
	}
}
