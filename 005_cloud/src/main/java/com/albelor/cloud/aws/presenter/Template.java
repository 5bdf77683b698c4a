/*
 * Wraps one CloudTemplate record and passes its fields through ITemplate, turning the two dates
 * into new Date objects. TemplateManagement hands in a new record on refresh and after a
 * modification. setCloudTemplate fires a cloudTemplate change on every call, because it compares
 * nothing: a refresh with identical values still tells the observers.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudTemplate;

import java.util.Date;

/**
 * A template as the manager reports it; a new record of it is told to the cloudTemplate observers.
 */
public class Template extends Element implements ITemplate {
	private TemplateManagement templateManagement;
	private CloudTemplate cloudTemplate;

	public Template(TemplateManagement templateManagement, CloudTemplate cloudTemplate) {
		this.templateManagement = templateManagement;
		this.cloudTemplate = cloudTemplate;
	}

	void setCloudTemplate(CloudTemplate cloudTemplate) {
		// The old record is kept only so observers get both the old and new record in the event.
		CloudTemplate oldTemplate = this.cloudTemplate;
		this.cloudTemplate = cloudTemplate;
		firePropertyChanged2(this, ITemplate.p2.cloudTemplate, oldTemplate, cloudTemplate);
	}

	@Override
	public TemplateManagement getTemplateManagement() {
		return templateManagement;
	}

	@Override
	public String getTemplateId() {
		return cloudTemplate.getTemplateId();
	}

	@Override
	public String getTemplateName() {
		return cloudTemplate.getTemplateName();
	}

	@Override
	public String getImageId() {
		return cloudTemplate.getImageId();
	}

	@Override
	public String getCloudId() {
		return cloudTemplate.getCloudId();
	}

	@Override
	public String getCloudUserId() {
		return cloudTemplate.getCloudUserId();
	}

	@Override
	public String getJobUnitId() {
		return cloudTemplate.getJobUnitId();
	}

	@Override
	public String getLaunchJobId() {
		return cloudTemplate.getLaunchJobId();
	}

	@Override
	public String getStartJobId() {
		return cloudTemplate.getStartJobId();
	}

	@Override
	public String getStopJobId() {
		return cloudTemplate.getStopJobId();
	}

	@Override
	public String getRegion() {
		return cloudTemplate.getRegion();
	}

	@Override
	public Date getRegDate() {
		// Null stays null; otherwise a new Date is made on each call, so a caller changing it does
		// not touch the record.
		return cloudTemplate.getRegDate() != null ? new Date(cloudTemplate.getRegDate()) : null;
	}

	@Override
	public Date getUpdateDate() {
		// Same conversion as the registration date.
		return cloudTemplate.getUpdateDate() != null ? new Date(cloudTemplate.getUpdateDate()) : null;
	}

	@Override
	public String getRegUser() {
		return cloudTemplate.getRegUser();
	}

	@Override
	public String getUpdateUser() {
		return cloudTemplate.getUpdateUser();
	}
}
