/*
 * Loads the storage backup rows that match the filters and fetches all their snapshots from EC2 in
 * one describeSnapshots call. Each row's restore status comes from its snapshot's state and is
 * written back to the row only when it differs. The returned beans are built from each row's
 * detail after that write.
 */
package com.albelor.cloud.util.aws;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Snapshot;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.RestoreStatus;
import com.albelor.cloud.ejb.entity.CloudStorageBackupLocal;
import com.albelor.cloud.ejb.entity.CloudStorageBackupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Reads the stored storage backups and brings them in line with their snapshots in EC2.
 */
public class StorageBackupUtil {
	/**
	 * The backups whose rows pass all filters. A backup whose snapshot is completed in EC2 is
	 * restorable (available), any other unavailable; the row keeps that status.
	 */
	public static List<CloudStorageBackup> getStorageBackup(AmazonEC2 ec2, Filter... filters) throws FinderException, NamingException {
		Collection<?> locals = CloudStorageBackupUtil.getLocalHome().findByFilter(filters);
		List<String> snapshotIds = new ArrayList<String>();
		for (Object local : locals) {
			snapshotIds.add(((CloudStorageBackupLocal) local).getSnapshotId());
		}
		Map<String, Snapshot> snapshots = new HashMap<String, Snapshot>();
		// Skips the EC2 call when no row matched; the result is then an empty list.
		if (!snapshotIds.isEmpty()) {
			for (Snapshot snapshot : ec2.describeSnapshots(new DescribeSnapshotsRequest().withFilters(
					new com.amazonaws.services.ec2.model.Filter("snapshot-id", snapshotIds))).getSnapshots()) {
				// Keyed by snapshot id so each row finds its snapshot in one lookup; a snapshot
				// EC2 does not return leaves that row with null.
				snapshots.put(snapshot.getSnapshotId(), snapshot);
			}
		}
		List<CloudStorageBackup> backups = new ArrayList<CloudStorageBackup>();
		for (Object o : locals) {
			CloudStorageBackupLocal local = (CloudStorageBackupLocal) o;
			Snapshot snapshot = snapshots.get(local.getSnapshotId());
			// Example: a snapshot in state "pending", or one missing from EC2, gives unavailable;
			// only "completed" gives available.
			RestoreStatus status = snapshot != null && "completed".equals(snapshot.getState()) ? RestoreStatus.available : RestoreStatus.unavailable;
			// The null test comes first, so a row with no status yet is written rather than
			// compared.
			if (local.getRestoreStatus() == null || local.getRestoreStatus() != status.number()) {
				local.setRestoreStatus(status.number());
			}
			backups.add(new CloudStorageBackup(local.getDetail()));
		}
		return backups;
	}
}
