/*
 * Serves as the composite primary key for backup snapshot records, made of snapshot id, cloud
 * account id and region. CloudStorageBackupData.getPrimaryKey builds one, and the local home's
 * findByPrimaryKey takes one. equals and hashCode both use exactly these three fields and handle
 * nulls.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

public class CloudStorageBackupPK implements Serializable {

	public String snapshotId;
	public String cloudAccountId;
	public String region;
	
	public CloudStorageBackupPK() {
	}
    
	public CloudStorageBackupPK(
		String snapshotId,
		String cloudAccountId,
		String region
	) {
		this.snapshotId = snapshotId;
		this.cloudAccountId = cloudAccountId;
		this.region = region;
	}
    
	public String getSnapshotId() {
		return this.snapshotId;
	}

	public String getCloudAccountId() {
		return this.cloudAccountId;
	}

	public String getRegion() {
		return this.region;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	@Override
	public int hashCode() {
		// Sums the three field hashes, with a null field adding 0. All-null gives 0, and two keys
		// whose values are swapped between fields get the same hash, though equals still tells
		// them apart.
		int _hashCode = 0;
		if (snapshotId != null) {
			_hashCode += snapshotId.hashCode();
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
		if (!(obj instanceof CloudStorageBackupPK)) {
			return false;
		}
		CloudStorageBackupPK pk = (CloudStorageBackupPK)obj;
		// A null field matches only a null field in the other key; all three comparisons run and
		// their results are ANDed.
		boolean eq = true;
		if(obj == null){
			eq = false;
		} else {
			if (snapshotId != null) {
				eq = eq && snapshotId.equals(pk.getSnapshotId());
			} else {
				eq = eq && pk.getSnapshotId() == null;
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
		// Example: snapshotId "s1", cloudAccountId "a1" and a null region give "[.s1.a1.null.]".
		StringBuffer tostring_value = new StringBuffer("[");
		tostring_value.append(".").append(snapshotId);
		tostring_value.append(".").append(cloudAccountId);
		tostring_value.append(".").append(region);
		tostring_value.append(".").append("]");
		return tostring_value.toString();
	}
}
