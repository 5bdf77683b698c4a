/*
 * Runs storage operations through the manager's cloud endpoint and checks them against EC2
 * directly, against the node repository and against the database tables. addCloudUserAndInstance
 * runs once, adding the cloud user and an instance for node test-n1 in us-east-1a, whose id the
 * attach tests reuse. Several steps call storageNames only for its side effect: the tests expect
 * listing the region's storages to pick up volumes, attachments and deletions made in EC2 outside
 * the manager, and the asserts after it read that synced state. rows() captures two tables as
 * text, so a refused call can be shown to change nothing.
 */
package com.albelor.ws.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albelor.cloud.RunningManager;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.InstanceDetail;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.Tag;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The jobs through the manager's web service: storages, their attachment to an instance (with the
 * node's disk entries) and storage backups. An instance (node test-n1) in us-east-1a is set up
 * first; its root volume is a storage too.
 */
public class StorageJobsTest {
	/**
	 * A manager with default settings, shared by every test of the class.
	 */
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	private static CloudEndpoint cloud;
	/**
	 * The instance id from setup; the attach tests need it in us-east-1a.
	 */
	private static String instance;

	@BeforeClass
	public static void addCloudUserAndInstance() throws Exception {
		cloud = manager.addCloudUser();
		NodeDetail node = new NodeDetail();
		node.setFacilityId("test-n1");
		node.setFacilityName("node 1");
		InstanceDetail detail = new InstanceDetail();
		detail.setInstanceType("t1.micro");
		CreateInstanceRequest request = new CreateInstanceRequest();
		request.setNodeDetail(node);
		request.setInstanceDetail(detail);
		request.setRegion("us-east-1");
		// The zone matters: logs is made in this zone and can be attached, while far is made in
		// us-east-1b and cannot.
		request.setAvailabilityZone("us-east-1a");
		request.setImageId("ami-0a1e00000000000a1");
		instance = cloud.addInstance(request).getInstanceId();
	}

	@Test
	public void storageIsAddedFoundSyncedWithEc2AndRemoved() throws Exception {
		// The returned storage id is the EC2 volume id, which the volume-id filter below relies
		// on.
		String id = cloud.addStorage(storage("us-east-1b", 3, "data")).getStorageId();
		CloudStorage found = cloud.getStorage("us-east-1", id);
		// available is the state of a storage that no instance has attached.
		assertEquals(Arrays.asList("data", "us-east-1b", 3, "available"),
				Arrays.<Object>asList(found.getStorageName(), found.getAvailabilityZone(), found.getSize(), found.getState()));

		AmazonEC2 ec2 = RunningManager.ec2();
		// This volume is made in EC2 without the manager; its Name tag is what the listing must
		// report as the storage name.
		String outside = ec2.createVolume(new CreateVolumeRequest(4, "us-east-1b")).getVolume().getVolumeId();
		ec2.createTags(new CreateTagsRequest(Arrays.asList(outside), Arrays.asList(new Tag("Name", "made outside"))));
		TreeMap<String, String> names = storageNames();
		assertEquals(Arrays.asList("made outside", "data"), Arrays.asList(names.get(outside), names.get(id)));
		// Deleting the volume in EC2 must drop it from the next listing too.
		ec2.deleteVolume(new DeleteVolumeRequest(outside));
		assertEquals(false, storageNames().containsKey(outside));

		// Removal through the endpoint also deletes the EC2 volume, so the volume-id filter finds
		// nothing.
		cloud.removeStorage("us-east-1", id);
		assertEquals(false, storageNames().containsKey(id));
		assertEquals(0, ec2.describeVolumes(new DescribeVolumesRequest().withFilters(
				new com.amazonaws.services.ec2.model.Filter("volume-id", Arrays.asList(id)))).getVolumes().size());
	}

	@Test
	public void storageIsAttachedAndDetachedWithTheNodesDisks() throws Exception {
		String id = cloud.addStorage(storage("us-east-1a", 2, "logs")).getStorageId();
		String far = cloud.addStorage(storage("us-east-1b", 1, "far")).getStorageId();
		// Attaching records the node's facility id and the device on the storage, and adds a disk
		// entry to the node.
		cloud.attachStorage("us-east-1", instance, id, "/dev/sdf");
		CloudStorage attached = cloud.getStorage("us-east-1", id);
		assertEquals(Arrays.asList("test-n1", "/dev/sdf", instance), Arrays.asList(
				attached.getFacilityId(), attached.getDeviceName(), attached.getStorageAttachment().getInstanceId()));
		// The disk entry is the device, then the storage name, then "storageId=" and the id.
		assertEquals(Arrays.asList("/dev/sdf logs storageId=" + id), disks("test-n1"));

		// The tables are captured before an attach across zones that the test expects to be
		// refused, and compared after it.
		String rows = rows();
		try {
			cloud.attachStorage("us-east-1", instance, far, "/dev/sdh");
			fail();
		} catch (CloudManagerFault e) {
		}
		assertEquals(rows, rows());

		// Detaching clears the facility id, returns the storage to available and removes the
		// node's disk entry.
		cloud.detachStorage("us-east-1", instance, id);
		assertEquals(Arrays.asList(null, "available"), Arrays.asList(cloud.getStorage("us-east-1", id).getFacilityId(),
				cloud.getStorage("us-east-1", id).getState()));
		assertEquals(Collections.emptyList(), disks("test-n1"));

		AmazonEC2 ec2 = RunningManager.ec2();
		// The attach and detach below go straight to EC2; only the storageNames call after each
		// brings them into the node's disk entries.
		ec2.attachVolume(new AttachVolumeRequest(id, instance, "/dev/sdk"));
		storageNames();
		assertEquals(Arrays.asList("/dev/sdk logs storageId=" + id), disks("test-n1"));
		ec2.detachVolume(new DetachVolumeRequest(id));
		storageNames();
		assertEquals(Arrays.asList(null, Collections.emptyList()), Arrays.asList(cloud.getStorage("us-east-1", id).getFacilityId(), disks("test-n1")));
	}

	@Test
	public void storageBackupIsAddedFoundRestoredAndRemoved() throws Exception {
		// Size 5 in us-east-1b; the backup must carry both, along with the storage's name.
		String storage = cloud.addStorage(storage("us-east-1b", 5, "db")).getStorageId();
		String id = cloud.addStorageBackup(backup(storage, "db daily")).getSnapshotId();
		CloudStorageBackup found = cloud.getStorageBackup("us-east-1", id);
		assertEquals(Arrays.<Object>asList("db daily", storage, "db", "us-east-1b", 5),
				Arrays.<Object>asList(found.getSnapshotName(), found.getStorageId(), found.getStorageName(), found.getAvailabilityZone(), found.getStorageSize()));
		List<String> listed = new ArrayList<String>();
		for (CloudStorageBackup b : cloud.getStorageBackupsByRegion("us-east-1")) {
			listed.add(b.getSnapshotId() + " " + b.getStorageName());
		}
		// Exactly one backup in the region is expected, so this assumes no other test of the class
		// leaves one.
		assertEquals(Arrays.asList(id + " db"), listed);

		CreateStorageRequest request = new CreateStorageRequest();
		request.setRegion("us-east-1");
		request.setSnapshotId(id);
		// The request gives only the region and the snapshot id; the restored storage takes its
		// name, zone and size from the backup and records the snapshot id.
		CloudStorage restored = cloud.restoreStorage(request);
		assertEquals(Arrays.<Object>asList("db", "us-east-1b", 5, id), Arrays.<Object>asList(restored.getStorageName(),
				restored.getAvailabilityZone(), restored.getSize(), restored.getSnapshotId()));

		cloud.removeStorageBackup("us-east-1", id);
		// Removing the backup deletes the EC2 snapshot as well as the manager's entry.
		assertEquals(Arrays.asList(0, 0), Arrays.asList(cloud.getStorageBackupsByRegion("us-east-1").size(), RunningManager.ec2().describeSnapshots(
				new DescribeSnapshotsRequest().withFilters(new com.amazonaws.services.ec2.model.Filter("snapshot-id", Arrays.asList(id)))).getSnapshots().size()));
	}

	@Test
	public void emptyRequestIsAValidationFault() throws Exception {
		try {
			// A null request is refused by validation, with a message naming the method and its
			// parameter.
			cloud.addStorage(null);
			fail();
		} catch (ValidationFault e) {
			assertEquals("addStorage.request is required.", e.getMessage());
		}
	}

	private static CreateStorageRequest storage(String zone, int size, String name) {
		CreateStorageRequest request = new CreateStorageRequest();
		request.setRegion("us-east-1");
		request.setAvailabilityZone(zone);
		request.setStorageSize(size);
		request.setStorageName(name);
		return request;
	}

	private static CreateStorageBackupRequest backup(String storageId, String name) {
		CreateStorageBackupRequest request = new CreateStorageBackupRequest();
		request.setRegionName("us-east-1");
		request.setStorageId(storageId);
		request.setSnapshotName(name);
		return request;
	}

	/** The storages of us-east-1 as getStoragesByRegion lists them: id to name. */
	private static TreeMap<String, String> storageNames() throws Exception {
		// Keyed by storage id, so a listing with a repeated id keeps its last name.
		TreeMap<String, String> names = new TreeMap<String, String>();
		for (CloudStorage s : cloud.getStoragesByRegion("us-east-1")) {
			names.put(s.getStorageId(), s.getStorageName());
		}
		return names;
	}

	/** The node's disk entries other than the root volume: "device display-name description". */
	private static List<String> disks(String facilityId) throws Exception {
		List<String> disks = new ArrayList<String>();
		for (NodeDiskInfo d : RepositoryControllerUtil.getLocalHome().create().getNode(facilityId).getNodeDiskInfo()) {
			// Leaves out the root device, so a node with nothing attached gives an empty list.
			if (!"/dev/sda1".equals(d.getDeviceName())) {
				disks.add(d.getDeviceName() + " " + d.getDeviceDisplayName() + " " + d.getDeviceDescription());
			}
		}
		return disks;
	}

	/** The storage rows and the nodes' disk rows as they are in the database. */
	private static String rows() throws Exception {
		StringBuilder rows = new StringBuilder();
		// A separate JDBC connection using the manager's jdbc settings; it reads the tables
		// directly, not through the endpoint.
		try (Connection conn = DriverManager.getConnection(CloudPropertyConstants.jdbc_url.value(),
				CloudPropertyConstants.jdbc_user.value(), CloudPropertyConstants.jdbc_password.value());
				Statement stmt = conn.createStatement()) {
			// Ordering by key makes two snapshots of unchanged tables give identical text.
			for (String sql : new String[] {"SELECT * FROM cc_cloud_storage ORDER BY storage_id",
					"SELECT * FROM repository_node_disk ORDER BY facility_id, device_index"}) {
				try (ResultSet rs = stmt.executeQuery(sql)) {
					while (rs.next()) {
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
							// Columns are joined by spaces and each row ends with a newline; a
							// null column is written as "null".
							rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? " " : "\n");
						}
					}
				}
			}
		}
		return rows.toString();
	}
}
