/*
 * Three-part primary key of a cloud instance (instance id, cloud account id and region).
 * CloudInstanceData.getPrimaryKey builds it and CloudInstanceLocalHome.findByPrimaryKey takes it.
 * Its fields are public and mutable as well as exposed through accessors, and equality, hashing
 * and toString all use exactly these three fields.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

public class CloudInstancePK implements Serializable {
	public String instanceId;
	public String cloudAccountId;
	public String region;

	/**
	 * Leaves all fields null; such a key equals only another all-null key and hashes to 0.
	 */
	public CloudInstancePK() {
	}

	public CloudInstancePK(String instanceId, String cloudAccountId, String region) {
		this.instanceId = instanceId;
		this.cloudAccountId = cloudAccountId;
		this.region = region;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public String getCloudAccountId() {
		return this.cloudAccountId;
	}

	public String getRegion() {
		return this.region;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * Adds the non-null field hashes, so the order of values does not change the result. Instance
	 * "a", account "b" and region "c" give 97+98+99 = 294, as would the same values placed in
	 * other fields.
	 */
	public int hashCode() {
		int _hashCode = 0;
		if (this.instanceId != null) {
			_hashCode += this.instanceId.hashCode();
		}
		if (this.cloudAccountId != null) {
			_hashCode += this.cloudAccountId.hashCode();
		}
		if (this.region != null) {
			_hashCode += this.region.hashCode();
		}
		return _hashCode;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CloudInstancePK)) {
			return false;
		}
		CloudInstancePK pk = (CloudInstancePK) obj;
		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else {
			// A null field on this side matches only a null field on the other; otherwise
			// String.equals decides.
			if (this.instanceId != null) {
				eq = eq && this.instanceId.equals(pk.getInstanceId());
			} else {
				eq = eq && pk.getInstanceId() == null;
			}
			if (this.cloudAccountId != null) {
				eq = eq && this.cloudAccountId.equals(pk.getCloudAccountId());
			} else {
				eq = eq && pk.getCloudAccountId() == null;
			}
			if (this.region != null) {
				eq = eq && this.region.equals(pk.getRegion());
			} else {
				eq = eq && pk.getRegion() == null;
			}
		}
		return eq;
	}

	public String toString() {
		// Keys format as "[.i-1.acc.us.]", and null fields print as null.
		StringBuffer toStringValue = new StringBuffer("[.");
		toStringValue.append(this.instanceId).append('.');
		toStringValue.append(this.cloudAccountId).append('.');
		toStringValue.append(this.region).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}
}
