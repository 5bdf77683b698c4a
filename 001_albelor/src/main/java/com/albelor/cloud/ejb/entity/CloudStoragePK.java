/*
 * Identifies a storage record by storageId, cloudAccountId and region, the three values
 * CloudStorageData.getPrimaryKey passes in. equals treats two keys as equal when each pair of
 * fields is equal or both null, and hashCode sums the non-null field hashes, so equal keys always
 * hash alike. The fields are public and mutable, so a key changed after being placed in a
 * hash-based collection can no longer be found there.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

/**
 * エンティティの主キーです。<BR>
 * 
 */
public class CloudStoragePK implements Serializable {

	public String storageId;
	public String cloudAccountId;
	public String region;

	public CloudStoragePK() {
	}

	public CloudStoragePK(
		String storageId,
		String cloudAccountId,
		String region) {
		this.storageId = storageId;
		this.cloudAccountId = cloudAccountId;
		this.region = region;
	}

	public String getStorageId() {
		return storageId;
	}

	public String getCloudAccountId() {
		return cloudAccountId;
	}

	public String getRegion() {
		return region;
	}

	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public int hashCode() {
		// Summing makes the field order irrelevant to the hash; a null field adds 0, so a key with
		// all three fields null hashes to 0.
		int _hashCode = 0;
		if (storageId != null) {
			_hashCode += storageId.hashCode();
		}
		if (cloudAccountId != null) {
			_hashCode += cloudAccountId.hashCode();
		}
		if (region != null) {
			_hashCode += region.hashCode();
		}
		return _hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof CloudStoragePK)) return false;
		CloudStoragePK pk = (CloudStoragePK) obj;

		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else {
			if (storageId != null) {
				eq = eq && storageId.equals(pk.getStorageId());
			} else {
				eq = eq && pk.getStorageId() == null;
			}
			if (cloudAccountId != null) {
				eq = eq && cloudAccountId.equals(pk.getCloudAccountId());
			} else {
				eq = eq && pk.getCloudAccountId() == null;
			}
			if (region != null) {
				eq = eq && region.equals(pk.getRegion());
			} else {
				eq = eq && pk.getRegion() == null;
			}
		}
		return eq;
	}

	@Override
	public String toString() {
		// Produces dot-separated text such as [.s1.acct.r1.] for storageId s1, account acct and
		// region r1, with null fields printed as null.
		StringBuffer toStringValue = new StringBuffer("[.");
		toStringValue.append(storageId).append('.');
		toStringValue.append(cloudAccountId).append('.');
		toStringValue.append(region).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}
}
