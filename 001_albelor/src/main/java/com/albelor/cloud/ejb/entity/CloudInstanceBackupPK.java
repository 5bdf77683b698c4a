/*
 * Primary key of the backup entity, made of image id, cloud account id and region, as taken by
 * CloudInstanceBackupLocalHome.findByPrimaryKey. Equality, hashing and toString all use these
 * three fields, so two keys match only when each field is equal or null on both sides.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

public class CloudInstanceBackupPK implements Serializable {
	public String imageId;
	public String cloudAccountId;
	public String region;
	
	public CloudInstanceBackupPK() {
	}
	
	public CloudInstanceBackupPK(String imageId, String cloudAccountId, String region) {
		this.imageId = imageId;
		this.cloudAccountId = cloudAccountId;
		this.region = region;
	}
	
	public String getImageId() {
		return this.imageId;
	}
	
	public String getCloudAccountId() {
		return this.cloudAccountId;
	}
	
	public String getRegion() {
		return this.region;
	}
	
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	/**
	 * Sums the non-null field hashes and counts null as 0; for example, fields "a", "b" and "c"
	 * give 97+98+99 = 294. Equal keys therefore always get equal hashes.
	 */
	public int hashCode() {
		int _hashCode = 0;
		if(imageId != null) _hashCode += imageId.hashCode();
		if(cloudAccountId != null) _hashCode += cloudAccountId.hashCode();
		if(region != null) _hashCode += region.hashCode();
		return _hashCode;
	}
	
	public boolean equals(Object obj) {
		// A null argument, or one of another type, fails this instanceof test and returns false
		// here.
		if (!(obj instanceof CloudInstanceBackupPK)) return false;
		CloudInstanceBackupPK pk = (CloudInstanceBackupPK)obj;
		boolean eq = true;
		if(obj==null)eq=false;
		else{
			if(imageId!=null)eq = eq && imageId.equals(pk.getImageId());		else eq = eq && pk.getImageId()==null;
			if(cloudAccountId!=null)eq = eq && cloudAccountId.equals(pk.getCloudAccountId());	else eq = eq && pk.getCloudAccountId()==null;
			if(region!=null)eq = eq && region.equals(pk.getRegion());		else eq = eq && pk.getRegion()==null;
		}
		return eq;
	}
	
	public String toString() {
		// Produces "[.img.acc.r.]" for the fields img, acc and r; a null field prints as null.
		StringBuffer toStringValue = new StringBuffer("[.");
		toStringValue.append(this.imageId).append('.');
		toStringValue.append(this.cloudAccountId).append('.');
		toStringValue.append(this.region).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}
}
