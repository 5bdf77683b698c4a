/*
 * Carries one cloud user's fourteen fields between session code and the entity as a serializable
 * holder with a getter and setter per field and a copy constructor. getPrimaryKey derives the
 * entity key from cloudUserId alone; no setter checks or converts its value.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * CloudUser data holder for Session Bean.
 */
public class CloudUserData implements Serializable {
	private static final long serialVersionUID = 6713395214542339710L;

	private String cloudUserId;
	private String cloudUserName;
	private String secretKey;
	private String accessKey;
	private String cloudResourceId;
	private String cloudId;
	private String description;
	/**
	 * A primitive short, so unlike the other fields it cannot be null and reads 0 until set.
	 */
	private short cloudUserType;
	private String parentCloudUserId;
	/**
	 * userId is kept alongside cloudUserId and parentCloudUserId as a separate plain string;
	 * nothing here links the three.
	 */
	private String userId;
	private Date regDate;
	private Date updateDate;
	private String regUser;
	private String updateUser;

	public CloudUserData() {
	}

	/**
	 * Shallow copy: the Date objects are shared with otherData.
	 */
	public CloudUserData(CloudUserData otherData) {
		// Strings are shared too, which is harmless as they are immutable; a setter called on
		// either object afterwards affects only that object.
		setCloudUserId(otherData.getCloudUserId());
		setCloudUserName(otherData.getCloudUserName());
		setSecretKey(otherData.getSecretKey());
		setAccessKey(otherData.getAccessKey());
		setCloudResourceId(otherData.getCloudResourceId());
		setCloudId(otherData.getCloudId());
		setDescription(otherData.getDescription());
		setCloudUserType(otherData.getCloudUserType());
		setParentCloudUserId(otherData.getParentCloudUserId());
		setUserId(otherData.getUserId());
		setRegDate(otherData.getRegDate());
		setUpdateDate(otherData.getUpdateDate());
		setRegUser(otherData.getRegUser());
		setUpdateUser(otherData.getUpdateUser());
	}

	/**
	 * Builds a fresh key on each call from the current cloudUserId, so a key taken before
	 * setCloudUserId keeps the old id; two holders with equal ids give equal keys.
	 */
	public CloudUserPK getPrimaryKey() {
		return new CloudUserPK(getCloudUserId());
	}

	public String getCloudUserId() {
		return cloudUserId;
	}

	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	public String getCloudUserName() {
		return cloudUserName;
	}

	public void setCloudUserName(String cloudUserName) {
		this.cloudUserName = cloudUserName;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getCloudResourceId() {
		return cloudResourceId;
	}

	public void setCloudResourceId(String cloudResourceId) {
		this.cloudResourceId = cloudResourceId;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public short getCloudUserType() {
		return cloudUserType;
	}

	public void setCloudUserType(short cloudUserType) {
		this.cloudUserType = cloudUserType;
	}

	public String getParentCloudUserId() {
		return parentCloudUserId;
	}

	public void setParentCloudUserId(String parentCloudUserId) {
		this.parentCloudUserId = parentCloudUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the stored Date itself, so changing it through the result changes this holder and
	 * any copy made with the copy constructor.
	 */
	public Date getRegDate() {
		return regDate;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getRegUser() {
		return regUser;
	}

	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
}
