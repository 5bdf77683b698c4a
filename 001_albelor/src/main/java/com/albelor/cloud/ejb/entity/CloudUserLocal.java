/*
 * Declares the local client view of a cloud user: a getter and setter for each of the fourteen
 * fields CloudUserData holds, one for one, plus getDetail and setDetail to exchange the whole
 * holder at once.
 */
package com.albelor.cloud.ejb.entity;

import java.util.Date;

import javax.ejb.EJBLocalObject;

/**
 * Local view of the entity. Each method matches the same-named accessor on CloudUserBean.
 */
public interface CloudUserLocal extends EJBLocalObject {

	public String getCloudUserId();
	public void setCloudUserId(String cloudUserId);

	public String getCloudUserName();
	public void setCloudUserName(String cloudUserName);

	public String getSecretKey();
	public void setSecretKey(String secretKey);

	public String getAccessKey();
	public void setAccessKey(String accessKey);

	public String getCloudResourceId();
	public void setCloudResourceId(String cloudResourceId);

	public String getCloudId();
	public void setCloudId(String cloudId);

	public String getDescription();
	public void setDescription(String description);

	/**
	 * Primitive short, so a caller can neither pass nor receive null for the user type.
	 */
	public short getCloudUserType();
	public void setCloudUserType(short cloudUserType);

	public String getParentCloudUserId();
	public void setParentCloudUserId(String parentCloudUserId);

	public String getUserId();
	public void setUserId(String userId);

	public Date getRegDate();
	public void setRegDate(Date regDate);

	public Date getUpdateDate();
	public void setUpdateDate(Date updateDate);

	public String getRegUser();
	public void setRegUser(String regUser);

	public String getUpdateUser();
	public void setUpdateUser(String updateUser);

	/**
	 * Moves all fields in one call instead of fourteen separate getter or setter calls.
	 */
	public CloudUserData getDetail();
	public void setDetail(CloudUserData detail);
}
