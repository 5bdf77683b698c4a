/*
 * Holds one snapshot backup record as a plain serializable value: fourteen fields, each with a
 * getter and setter, that the constructors fill and that equals, hashCode and toString all read.
 * getPrimaryKey combines the snapshot id, cloud account id and region into a CloudStorageBackupPK,
 * the key type that the local home's findByPrimaryKey takes. The local component interface exposes
 * the same fields, plus a getDetail and setDetail pair that pass this whole value in or out at
 * once.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;
import java.util.Date;

public class CloudStorageBackupData implements Serializable {

    
	/**
	 * Leaves every field null, so getPrimaryKey on such an object returns a key whose three parts
	 * are all null.
	 */
	public CloudStorageBackupData() {
	}
	/**
	 * Fills the fields through the public setters, in declaration order. Any argument may be null,
	 * and nothing here validates, trims or defaults a value.
	 */
	public CloudStorageBackupData(
		String snapshotId,
		String cloudAccountId,
		String snapshotName,
		String cloudId,
		String cloudUserId, 
		String storageId,
		String storageName,
		String description,
		String region,
		String availabilityZone,
		Short restoreStatus, 
		Integer storageSize,
		Date regDate,
		String regUser
	) {
		setSnapshotId(snapshotId);
		setCloudAccountId(cloudAccountId);
		setSnapshotName(snapshotName);
		setCloudId(cloudId);
		setCloudUserId(cloudUserId);
		setStorageId(storageId);
		setStorageName(storageName);
		setDescription(description);
		setRegion(region);
		setAvailabilityZone(availabilityZone);
		setRestoreStatus(restoreStatus);
		setStorageSize(storageSize);
		setRegDate(regDate);
		setRegUser(regUser);
	}

	/**
	 * Copies field by field through the getters and setters. The Date and String references end up
	 * pointing to the same objects as in otherData, and a null otherData throws
	 * NullPointerException on the first getter.
	 */
	public CloudStorageBackupData(CloudStorageBackupData otherData) {
		setSnapshotId(otherData.getSnapshotId());
		setCloudAccountId(otherData.getCloudAccountId());
		setSnapshotName(otherData.getSnapshotName());
		setCloudId(otherData.getCloudId());
		setCloudUserId(otherData.getCloudUserId());
		setStorageId(otherData.getStorageId());
		setStorageName(otherData.getStorageName());
		setDescription(otherData.getDescription());
		setRegion(otherData.getRegion());
		setAvailabilityZone(otherData.getAvailabilityZone());
		setRestoreStatus(otherData.getRestoreStatus());
		setStorageSize(otherData.getStorageSize());
		setRegDate(otherData.getRegDate());
		setRegUser(otherData.getRegUser());
	}

	/**
	 * Builds a new key object on every call from the current snapshot id, cloud account id and
	 * region. A key obtained earlier does not follow later changes to those fields, and the other
	 * eleven fields play no part in it. Example: snapshotId "s1", account "a1" and region "r1"
	 * give a key that prints as "[.s1.a1.r1.]".
	 */
	public CloudStorageBackupPK getPrimaryKey() {
		CloudStorageBackupPK pk = new CloudStorageBackupPK(
			getSnapshotId(),
			getCloudAccountId(),
			getRegion()
		);
		return pk;
	}
	private String snapshotId;
	public String getSnapshotId() {
		return this.snapshotId;
	}
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	private String cloudAccountId;
	public String getCloudAccountId() {
		return this.cloudAccountId;
	}
	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	private String snapshotName;
	public String getSnapshotName() {
		return this.snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	private String cloudId;
	public String getCloudId() {
		return this.cloudId;
	}
	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	private String cloudUserId;
	public String getCloudUserId() {
		return this.cloudUserId;
	}
	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	private String storageId;
	public String getStorageId() {
		return this.storageId;
	}
	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	private String storageName;
	public String getStorageName() {
		return this.storageName;
	}
	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	private String description;
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	private String region;
	public String getRegion() {
		return this.region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	
	private String availabilityZone;
	public String getAvailabilityZone() {
		return this.availabilityZone;
	}
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	/**
	 * Boxed, so null stands for a status that has not been set; equals and hashCode treat null as
	 * a value of its own.
	 */
	private Short restoreStatus;
	public Short getRestoreStatus() {
		return this.restoreStatus;
	}
	public void setRestoreStatus(Short restoreStatus) {
		this.restoreStatus = restoreStatus;
	}
	
	/**
	 * Boxed like restoreStatus; auto-unboxing a null size into an int throws NullPointerException.
	 */
	private Integer storageSize;
	public Integer getStorageSize() {
		return this.storageSize;
	}
	public void setStorageSize(Integer storageSize) {
		this.storageSize = storageSize;
	}

	private Date regDate;
	public Date getRegDate() {
		return this.regDate;
	}
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	private String regUser;
	public String getRegUser() {
		return this.regUser;
	}
	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	@Override
	public String toString() {
		// Produces "{name=value ...}" with one space between pairs and none before the closing
		// brace; a null field prints as the word null. Example: a fresh object gives
		// "{snapshotId=null cloudAccountId=null ... regUser=null}".
		StringBuffer buffer = new StringBuffer("{");
		buffer.append("snapshotId=" + getSnapshotId() + " ");
		buffer.append("cloudAccountId=" + getCloudAccountId() + " ");
		buffer.append("snapshotName=" + getSnapshotName() + " ");
		buffer.append("cloudId=" + getCloudId() + " ");
		buffer.append("cloudUserId=" + getCloudUserId() + " ");
		buffer.append("storageId=" + getStorageId() + " ");
		buffer.append("storageName=" + getStorageName() + " ");
		buffer.append("description=" + getDescription() + " ");
		buffer.append("region=" + getRegion() + " ");
		buffer.append("availabilityZone=" + getAvailabilityZone() + " ");
		buffer.append("restoreStatus=" + getRestoreStatus() + " ");
		buffer.append("storageSize=" + getStorageSize() + " ");
		buffer.append("regDate=" + getRegDate() + " ");
		buffer.append("regUser=" + getRegUser());

		buffer.append('}');
		return buffer.toString();
	}
	
	//CHECKSTYLE:OFF 
	@Override
	public boolean equals(Object obj) {
		// A null argument, or one that is not a CloudStorageBackupData, fails this test and
		// reaches the else branch, which returns false.
		if (obj instanceof CloudStorageBackupData) {
			CloudStorageBackupData test = (CloudStorageBackupData)obj;

			// Compares all fourteen fields, not just the key fields, so two records with the same
			// snapshot, account and region but a different description are unequal. For each
			// field, two nulls count as equal and a null against a value counts as unequal. The
			// flag starts true and is ANDed once per field.
			boolean equal = true;
			if (snapshotId == null) {
				equal = equal && (test.snapshotId == null);
			} else {
				equal = equal && snapshotId.equals(test.snapshotId);
			}
			if (cloudAccountId == null) {
				equal = equal && (test.cloudAccountId == null);
			} else {
				equal = equal && cloudAccountId.equals(test.cloudAccountId);
			}
			if (snapshotName == null) {
				equal = equal && (test.snapshotName == null);
			} else {
				equal = equal && snapshotName.equals(test.snapshotName);
			}
			if (cloudId == null) {
				equal = equal && (test.cloudId == null);
			} else {
				equal = equal && cloudId.equals(test.cloudId);
			}
			if (cloudUserId == null) {
				equal = equal && (test.cloudUserId == null);
			} else {
				equal = equal && cloudUserId.equals(test.cloudUserId);
			}
			if (storageId == null) {
				equal = equal && (test.storageId == null);
			}
			else {
				equal = equal && storageId.equals(test.storageId);
			}
			if (storageName == null) {
				equal = equal && (test.storageName == null);
			}
			else {
				equal = equal && storageName.equals(test.storageName);
			}
			if (description == null) {
				equal = equal && (test.description == null);
			} else {
				equal = equal && description.equals(test.description);
			}
			if (region == null) {
				equal = equal && (test.region == null);
			}
			else {
				equal = equal && region.equals(test.region);
			}
			if (availabilityZone == null) {
				equal = equal && (test.availabilityZone == null);
			}
			else {
				equal = equal && availabilityZone.equals(test.availabilityZone);
			}
			if (restoreStatus == null) {
				equal = equal && (test.restoreStatus == null);
			} else {
				equal = equal && restoreStatus.equals(test.restoreStatus);
			}
			if (storageSize == null) {
				equal = equal && (test.storageSize == null);
			} else {
				equal = equal && storageSize.equals(test.storageSize);
			}
			if (regDate == null) {
				equal = equal && (test.regDate == null);
			} else {
				equal = equal && regDate.equals(test.regDate);
			}
			if (regUser == null) {
				equal = equal && (test.regUser == null);
			} else {
				equal = equal && regUser.equals(test.regUser);
			}

			return equal;
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Folds in the same fourteen fields that equals compares, in declaration order, so equal
		// objects get equal hashes; a null field contributes 0. The int arithmetic wraps on
		// overflow without error.
		final int PRIME = 37;
		int result = 17;

		// Example: with snapshotId hash h and every other field null, this first step gives 37 *
		// 17 + h = 629 + h, and each of the thirteen later steps multiplies the running value by
		// 37.
		result = PRIME * result + ((snapshotId != null) ? snapshotId.hashCode() : 0);
		result = PRIME * result + ((cloudAccountId != null) ? cloudAccountId.hashCode() : 0);
		result = PRIME * result + ((snapshotName != null) ? snapshotName.hashCode() : 0);
		result = PRIME * result + ((cloudId != null) ? cloudId.hashCode() : 0);
		result = PRIME * result + ((cloudUserId != null) ? cloudUserId.hashCode() : 0);
		result = PRIME * result + ((storageId != null) ? storageId.hashCode() : 0);
		result = PRIME * result + ((storageName != null) ? storageName.hashCode() : 0);
		result = PRIME * result + ((description != null) ? description.hashCode() : 0);
		result = PRIME * result + ((region != null) ? region.hashCode() : 0);
		result = PRIME * result + ((availabilityZone != null) ? availabilityZone.hashCode() : 0);
		result = PRIME * result + ((restoreStatus != null) ? restoreStatus.hashCode() : 0);
		result = PRIME * result + ((storageSize != null) ? storageSize.hashCode() : 0);
		result = PRIME * result + ((regDate != null) ? regDate.hashCode() : 0);
		result = PRIME * result + ((regUser != null) ? regUser.hashCode() : 0);

		return result;
	}
	//CHECKSTYLE:ON
}
