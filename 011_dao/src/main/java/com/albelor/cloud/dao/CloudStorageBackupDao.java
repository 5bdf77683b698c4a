/*
 * Maps one row of cc_cloud_storage_backup to a JPA entity whose key is made of three columns:
 * storage_buckupid_id, region and account_resource_id. The nested CloudStorageBackupPK class,
 * named by @IdClass, matches that key. Mapping annotations sit on the getters, so the provider
 * reads and writes state through each getter and setter pair. The embedded BackupedData adds one
 * column, storage_id. getId rebuilds a key object from the three id properties. The entity's
 * equals and hashCode compare all eleven fields, while the key class compares only the three key
 * parts.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.persistence.ApplyCurrentTime;
import com.albelor.cloud.persistence.ApplyUserName;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "cc_cloud_storage_backup")
@IdClass(CloudStorageBackupDao.CloudStorageBackupPK.class)
public class CloudStorageBackupDao extends DaoBase implements Serializable {
	private static final long serialVersionUID = 2609754609395972304L;

	/**
	 * Stored by constant name through EnumType.STRING on getRestoreStatus, so the column holds
	 * available or unavailable. Renaming a constant changes what is written, and rows holding the
	 * old name would no longer map to any constant.
	 */
	public static enum RestoreStatus {
		available, unavailable
	}

	/**
	 * Embedded value holding the storage id of the backed-up data; its one mapped property becomes
	 * the storage_id column of the owning row.
	 */
	@Embeddable
	public static class BackupedData implements Serializable, Cloneable {
		private static final long serialVersionUID = 4522363574206488823L;

		private String storageId;

		// Only the storage id is kept; the other arguments are ignored.
		public BackupedData(String storageId, String storageName, Integer storageSize, String zone, String detail) {
			super();
			this.storageId = storageId;
		}

		/**
		 * Copies the single storageId field; the entity copy constructor uses it so each copy gets
		 * its own instance.
		 */
		public BackupedData(BackupedData data) {
			storageId = data.storageId;
		}

		/**
		 * No-argument constructor for the persistence provider, which creates the object before
		 * filling in its storage id.
		 */
		public BackupedData() {
		}

		@Column(name = "storage_id")
		public String getStorageId() {
			return storageId;
		}

		public void setStorageId(String storageId) {
			this.storageId = storageId;
		}

		@Override
		public int hashCode() {
			// For a null storageId the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the
			// string's hash, which agrees with equals comparing only storageId.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((storageId == null) ? 0 : storageId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Requires the exact same class, so a subclass instance never equals a BackupedData
			// even when the storageId matches.
			if (getClass() != obj.getClass()) {
				return false;
			}
			BackupedData other = (BackupedData) obj;
			if (storageId == null) {
				if (other.storageId != null) {
					return false;
				}
			} else if (!storageId.equals(other.storageId)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "BackupedData [storageId=" + storageId + "]";
		}
	}

	public static class CloudStorageBackupPK {
		public String storageBackupId;
		public String region;
		public String accountResourceId;

		public CloudStorageBackupPK() {
		}

		/**
		 * Argument order is id, region, account, while toString prints id, account, region.
		 */
		public CloudStorageBackupPK(String storageBackupId, String region, String accountResourceId) {
			this.storageBackupId = storageBackupId;
			this.accountResourceId = accountResourceId;
			this.region = region;
		}

		public String getStorageBackupId() {
			return storageBackupId;
		}

		public String getAccountResourceId() {
			return accountResourceId;
		}

		public String getRegion() {
			return region;
		}

		public void setStorageBackupId(String storageBackupId) {
			this.storageBackupId = storageBackupId;
		}

		public void setAccountResourceId(String accountResourceId) {
			this.accountResourceId = accountResourceId;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		/**
		 * Sums the three string hashes, counting a null as 0. Because addition ignores order, keys
		 * that swap values between fields get the same hash yet are not equal, such as id a with
		 * region b against id b with region a.
		 */
		public int hashCode() {
			int _hashCode = 0;
			if (storageBackupId != null)
				_hashCode += storageBackupId.hashCode();
			if (accountResourceId != null)
				_hashCode += accountResourceId.hashCode();
			if (region != null)
				_hashCode += region.hashCode();
			return _hashCode;
		}

		/**
		 * Uses instanceof, so a null argument or another type returns false, while a subclass
		 * instance can still be equal. Each field matches when both sides are null or equal; eq
		 * only ever moves from true to false, so all three checks run.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof CloudStorageBackupPK)) {
				return false;
			}
			CloudStorageBackupPK pk = (CloudStorageBackupPK) obj;
			boolean eq = true;
			if (this.storageBackupId != null) {
				eq = eq && this.storageBackupId.equals(pk.getStorageBackupId());
			} else {
				eq = eq && pk.getStorageBackupId() == null;
			}
			if (this.accountResourceId != null) {
				eq = eq && this.accountResourceId.equals(pk.getAccountResourceId());
			} else {
				eq = eq && pk.getAccountResourceId() == null;
			}
			if (this.region != null) {
				eq = eq && this.region.equals(pk.getRegion());
			} else {
				eq = eq && pk.getRegion() == null;
			}
			return eq;
		}

		public String toString() {
			// For id b1, account acc and region r1 this builds [.b1.acc.r1.]; a null part prints
			// as null.
			StringBuffer toStringValue = new StringBuffer("[.");
			toStringValue.append(this.storageBackupId).append('.');
			toStringValue.append(this.accountResourceId).append('.');
			toStringValue.append(this.region).append('.');
			toStringValue.append(']');
			return toStringValue.toString();
		}
	}

	private String storageBackupId;
	private String cloudServiceId;
	private String region;
	private String accountResourceId;
	private String snapshotName;
	private String cloudUserId;
	private String description;
	private RestoreStatus restoreStatus;
	/**
	 * Held by reference: the all-arguments constructor and setBackupedData store the caller's
	 * object without copying, so a later setStorageId by the caller reaches this entity.
	 */
	private BackupedData backupedData;
	private Timestamp regDate;
	private String regUser;

	/**
	 * No-argument constructor required by JPA when it loads rows.
	 */
	public CloudStorageBackupDao() {
		super();
	}

	public CloudStorageBackupDao(String storageBackupId, String cloudServiceId, String region, String accountResourceId,
			String snapshotName, String cloudUserId, String description, RestoreStatus restoreStatus,
			BackupedData backupedData, Timestamp regDate, String regUser) {
		super();
		this.storageBackupId = storageBackupId;
		this.cloudServiceId = cloudServiceId;
		this.region = region;
		this.accountResourceId = accountResourceId;
		this.snapshotName = snapshotName;
		this.cloudUserId = cloudUserId;
		this.description = description;
		this.restoreStatus = restoreStatus;
		// Stores the passed instance as is, unlike the copy constructor, which clones it.
		setBackupedData(backupedData);
		this.regDate = regDate;
		this.regUser = regUser;
	}

	/**
	 * DaoBase's no-argument constructor runs implicitly here. Every field except backupedData is
	 * copied by reference. This is harmless for the String and enum values, but regDate is a
	 * mutable Timestamp shared by both objects.
	 */
	public CloudStorageBackupDao(CloudStorageBackupDao other) {
		this.storageBackupId = other.storageBackupId;
		this.cloudServiceId = other.cloudServiceId;
		this.region = other.region;
		this.accountResourceId = other.accountResourceId;
		this.snapshotName = other.snapshotName;
		this.cloudUserId = other.cloudUserId;
		this.description = other.description;
		this.restoreStatus = other.restoreStatus;
		// Gives the copy its own BackupedData, so setStorageId on one entity does not reach the
		// other. A null backupedData stays null in the copy.
		setBackupedData(other.backupedData == null ? null : new BackupedData(other.backupedData));
		this.regDate = other.regDate;
		this.regUser = other.regUser;
	}

	@Column(name = "storage_buckupid_id")
	@Id
	public String getStorageBackupId() {
		return storageBackupId;
	}

	public void setStorageBackupId(String storageBackupId) {
		this.storageBackupId = storageBackupId;
	}

	@Column(name = "cloud_Service_id")
	public String getCloudServiceId() {
		return cloudServiceId;
	}

	public void setCloudServiceId(String cloudServiceId) {
		this.cloudServiceId = cloudServiceId;
	}

	@Column(name = "region")
	@Id
	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	@Column(name = "account_resource_id")
	@Id
	public String getAccountResourceId() {
		return accountResourceId;
	}

	public void setAccountResourceId(String accountResourceId) {
		this.accountResourceId = accountResourceId;
	}

	@Column(name = "name")
	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	@Column(name = "cloud_user_id")
	public String getCloudUserId() {
		return cloudUserId;
	}

	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	@Column(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "restore_status")
	@Enumerated(EnumType.STRING)
	public RestoreStatus getRestoreStatus() {
		return restoreStatus;
	}

	public void setRestoreStatus(RestoreStatus restoreStatus) {
		this.restoreStatus = restoreStatus;
	}

	@Embedded
	public BackupedData getBackupedData() {
		return backupedData;
	}

	public void setBackupedData(BackupedData createdData) {
		this.backupedData = createdData;
	}

	@Column(name = "reg_date")
	@ApplyCurrentTime(onlyPersist = true)
	public Timestamp getRegDate() {
		return regDate;
	}

	public void setRegDate(Timestamp regDate) {
		this.regDate = regDate;
	}

	@Column(name = "reg_user")
	@ApplyUserName(onlyPersist = true)
	public String getRegUser() {
		return regUser;
	}

	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	@Override
	public String toString() {
		// The label snapshotId carries storageBackupId, which matters when searching logs for a
		// backup id.
		return "CloudStorageBackupDao [snapshotId=" + storageBackupId + ", cloudServiceId=" + cloudServiceId
				+ ", region=" + region + ", accountResourceId=" + accountResourceId + ", snapshotName=" + snapshotName
				+ ", cloudUserId=" + cloudUserId + ", description=" + description + ", restoreStatus=" + restoreStatus
				+ ", backupedData=" + backupedData + ", regDate=" + regDate + ", regUser=" + regUser + "]";
	}

	/**
	 * Compares all eleven fields, not just the key, so two copies of the same row are unequal once
	 * either has a changed description or status. BackupedData is compared through its own equals
	 * on storageId.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CloudStorageBackupDao other = (CloudStorageBackupDao) obj;
		if (accountResourceId == null) {
			if (other.accountResourceId != null) {
				return false;
			}
		} else if (!accountResourceId.equals(other.accountResourceId)) {
			return false;
		}
		if (backupedData == null) {
			if (other.backupedData != null) {
				return false;
			}
		} else if (!backupedData.equals(other.backupedData)) {
			return false;
		}
		if (cloudServiceId == null) {
			if (other.cloudServiceId != null) {
				return false;
			}
		} else if (!cloudServiceId.equals(other.cloudServiceId)) {
			return false;
		}
		if (cloudUserId == null) {
			if (other.cloudUserId != null) {
				return false;
			}
		} else if (!cloudUserId.equals(other.cloudUserId)) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (regDate == null) {
			if (other.regDate != null) {
				return false;
			}
		} else if (!regDate.equals(other.regDate)) {
			return false;
		}
		if (regUser == null) {
			if (other.regUser != null) {
				return false;
			}
		} else if (!regUser.equals(other.regUser)) {
			return false;
		}
		if (region == null) {
			if (other.region != null) {
				return false;
			}
		} else if (!region.equals(other.region)) {
			return false;
		}
		// Enum constants are singletons, so a reference comparison is enough, and two nulls also
		// count as equal.
		if (restoreStatus != other.restoreStatus) {
			return false;
		}
		if (storageBackupId == null) {
			if (other.storageBackupId != null) {
				return false;
			}
		} else if (!storageBackupId.equals(other.storageBackupId)) {
			return false;
		}
		if (snapshotName == null) {
			if (other.snapshotName != null) {
				return false;
			}
		} else if (!snapshotName.equals(other.snapshotName)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same eleven fields as equals, so a setter call on any of them changes the
		// hash. An entity held in a HashSet or used as a HashMap key must not be modified while it
		// is there, or lookups will miss it.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountResourceId == null) ? 0 : accountResourceId.hashCode());
		result = prime * result + ((backupedData == null) ? 0 : backupedData.hashCode());
		result = prime * result + ((cloudServiceId == null) ? 0 : cloudServiceId.hashCode());
		result = prime * result + ((cloudUserId == null) ? 0 : cloudUserId.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((regDate == null) ? 0 : regDate.hashCode());
		result = prime * result + ((regUser == null) ? 0 : regUser.hashCode());
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		result = prime * result + ((restoreStatus == null) ? 0 : restoreStatus.hashCode());
		result = prime * result + ((storageBackupId == null) ? 0 : storageBackupId.hashCode());
		result = prime * result + ((snapshotName == null) ? 0 : snapshotName.hashCode());
		return result;
	}

	/**
	 * Returns a new key object on every call rather than a cached one, so callers must compare ids
	 * with equals, which matches on the three values.
	 */
	@Override
	public CloudStorageBackupPK getId() {
		return new CloudStorageBackupPK(getStorageBackupId(), getRegion(), getAccountResourceId());
	}
}
