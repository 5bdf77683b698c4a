/*
 * Queries EC2 snapshots in the set region, using this request's filters and the given user's
 * access and secret keys. Each returned snapshot becomes a Snapshot bean holding its id, its
 * description and this request's region, collected in a DescribeSnapshotsResult. Callers set the
 * region, and may add filters, before calling execute. An empty filter list sends a request with
 * no filters attached.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Snapshot;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

import java.util.ArrayList;
import java.util.List;

public class DescribeSnapshotsRequest extends CloudRequest {

	private String region;
	/**
	 * Starts empty so callers can add through getFilters(); setFilters stores the caller's list
	 * object itself.
	 */
	private List<Filter> filters = new ArrayList<Filter>();

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	@Override
	public DescribeSnapshotsResult execute(CloudUser user) throws CloudManagerFault {
		com.amazonaws.services.ec2.model.DescribeSnapshotsRequest awsRequest = new com.amazonaws.services.ec2.model.DescribeSnapshotsRequest();
		// Every bean filter becomes one SDK Filter with the same name and value list.
		for (Filter f : getFilters()) {
			com.amazonaws.services.ec2.model.Filter awsFilter = new com.amazonaws.services.ec2.model.Filter(f.getName(), f.getValues());
			awsRequest.getFilters().add(awsFilter);
		}
		
		DescribeSnapshotsResult storagesResult = new DescribeSnapshotsResult();
		// A client is fetched on every call for this user's keys and the current region field.
		AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
				new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
		com.amazonaws.services.ec2.model.DescribeSnapshotsResult awsResult = ec2.describeSnapshots(awsRequest);

		for (Snapshot awsSnapshot: awsResult.getSnapshots()) {
			com.albelor.cloud.bean.Snapshot snapshot = new com.albelor.cloud.bean.Snapshot();
			snapshot.setSnapshotId(awsSnapshot.getSnapshotId());
			// The region on each bean comes from this request, not from the returned snapshot.
			snapshot.setRegion(region);
			snapshot.setDescription(awsSnapshot.getDescription());
			storagesResult.getSnapshots().add(snapshot);
		}

		return storagesResult;
	}
}
