package com.albelor.cloud.factory;

import com.albelor.cloud.bean.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the snapshots found. getSnapshots returns the live list, which execute appends to.
 */
public class DescribeSnapshotsResult extends CloudResult {

	private List<Snapshot> snapshots = new ArrayList<Snapshot>();

	public List<Snapshot> getSnapshots() {
		return snapshots;
	}

	public void setSnapshots(List<Snapshot> snapshots) {
		this.snapshots = snapshots;
	}
}
