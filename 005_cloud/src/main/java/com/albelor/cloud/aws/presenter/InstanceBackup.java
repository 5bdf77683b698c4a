/*
 * Wraps one CloudInstanceBackup record from the endpoint and passes its fields through
 * IInstanceBackup, converting only the restore status and the registration date. The owning
 * InstanceBackupRoot hands in a fresh record on each refresh through setCloudInstanceBackup. That
 * method fires an existStatus change only when the derived status differs; changes to other fields
 * fire nothing.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudInstanceBackup;

import java.util.Date;

/**
 * An instance backup (image) as the manager reports it; its exist status is the manager's restore
 * status.
 */
public class InstanceBackup extends Element implements IInstanceBackup {
	private InstanceBackupRoot instanceBackupRoot;
	private CloudInstanceBackup backup;

	public InstanceBackup(InstanceBackupRoot instanceBackupRoot, CloudInstanceBackup backup) {
		this.instanceBackupRoot = instanceBackupRoot;
		this.backup = backup;
	}

	void setCloudInstanceBackup(CloudInstanceBackup backup) {
		// The old status is read before the record is replaced, since getExistsStatus derives it
		// from whatever record is current; != compares the enum values by identity, so null to
		// null stays quiet.
		ExistStatusType oldStatus = getExistsStatus();
		this.backup = backup;
		if (oldStatus != getExistsStatus()) {
			firePropertyChanged2(this, IInstanceBackup.p2.existStatus, oldStatus, getExistsStatus());
		}
	}

	@Override
	public InstanceBackupRoot getInstanceBackupRoot() {
		return instanceBackupRoot;
	}

	@Override
	public String getImageId() {
		return backup.getImageId();
	}

	@Override
	public String getImageName() {
		return backup.getImageName();
	}

	@Override
	public String getCloudId() {
		return backup.getCloudId();
	}

	@Override
	public String getDescription() {
		return backup.getDescription();
	}

	@Override
	public String getImageType() {
		return backup.getImageType();
	}

	@Override
	public String getFacilityId() {
		return backup.getFacilityId();
	}

	@Override
	public String getFacilityName() {
		return backup.getFacilityName();
	}

	@Override
	public String getInstanceId() {
		return backup.getInstanceId();
	}

	@Override
	public String getInstanceName() {
		return backup.getInstanceName();
	}

	@Override
	public String getRegion() {
		return backup.getRegion();
	}

	@Override
	public String getAvailabilityZone() {
		return backup.getAvailabilityZone();
	}

	@Override
	public String getPlatform() {
		return backup.getPlatform();
	}

	@Override
	public String getNodeName() {
		return backup.getNodeName();
	}

	@Override
	public String getKeyName() {
		return backup.getKeyName();
	}

	@Override
	public ExistStatusType getExistsStatus() {
		// A null restore status maps to null instead of being handed to byNumber.
		return backup.getRestoreStatus() != null ? ExistStatusType.byNumber(backup.getRestoreStatus()) : null;
	}

	@Override
	public Date getRegDate() {
		// The stored value is handed to new Date as milliseconds since the epoch, and a new Date
		// is made on each call, so a caller changing it does not touch the record.
		return backup.getRegDate() != null ? new Date(backup.getRegDate()) : null;
	}

	@Override
	public String getRegUser() {
		return backup.getRegUser();
	}
}
