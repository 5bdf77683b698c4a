/*
 * Local view of a cloud type entity, exposing its id, name and description accessors and the whole
 * CloudTypeData holder.
 */
package com.albelor.cloud.ejb.entity;

import javax.ejb.EJBLocalObject;

public interface CloudTypeLocal extends EJBLocalObject {

	public String getId();
	public void setId(String id);

	public String getName();
	public void setName(String name);

	public String getDescription();
	public void setDescription(String description);

	public CloudTypeData getDetail();
	public void setDetail(CloudTypeData detail);
}
