/*
 * Declares a read-only view of one cloud template: its ids, image id, cloud and user ids, the job
 * ids for launch, start and stop, region and registration data, plus access to its template
 * management; p2 holds the key for its CloudTemplate value.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudTemplate;

import java.util.Date;

public interface ITemplate extends IElement {

	public interface p2 {
		public static final PropertyId2<ValueObserver2<CloudTemplate>> cloudTemplate = new PropertyId2<>();
	}

	public ITemplateManagement getTemplateManagement();
	
	public String getTemplateId();
	public String getTemplateName();
	public String getImageId();
	public String getCloudId();
	public String getCloudUserId();
	public String getJobUnitId();
	public String getLaunchJobId();
	public String getStartJobId();
	public String getStopJobId();
	public String getRegion();
	public Date getRegDate();
	public Date getUpdateDate();
	public String getRegUser();
	public String getUpdateUser();
}
