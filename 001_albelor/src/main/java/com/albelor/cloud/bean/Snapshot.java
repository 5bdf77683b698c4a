/*
 * Plain holder of three strings, all null until set, with no checks on their format.
 */
package com.albelor.cloud.bean;

/**
 * A snapshot of a volume: its id, region and description.
 */
public class Snapshot {
	private String snapshotId;
	private String region;
	private String description;

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
