package com.albelor.ws.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.albelor.cloud.RunningManager;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.InstanceDetail;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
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
 * Issue 9 through the manager's web service: storages, their attachment to instances (with the
 * nodes' disk entries) and storage backups. Two instances (nodes test-n1, test-n2) in us-east-1a
 * are set up first; their root volumes are storages too.
 */
public class StorageJobsTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	private static CloudEndpoint cloud;
	private static String[] instances = new String[2];

	@BeforeClass
	public static void addCloudUserAndInstances() throws Exception {
		cloud = manager.cloud(RunningManager.USER, RunningManager.PASSWORD);
		CloudUser user = new CloudUser();
		user.setCloudUserId("test-root");
		user.setCloudUserName("root");
		user.setDescription("root");
		user.setCloudUserType(CloudUserType.parent);
		user.setAccessKey("AKIASTANDINROOT00001");
		user.setSecretKey("rootSecretKey0000000000000000000000000001");
		user.setUserId(RunningManager.USER);
		cloud.addCloudUser(user);
		for (int i = 0; i < 2; i++) {
			NodeDetail node = new NodeDetail();
			node.setFacilityId("test-n" + (i + 1));
			node.setFacilityName("node " + (i + 1));
			InstanceDetail detail = new InstanceDetail();
			detail.setInstanceType("t1.micro");
			CreateInstanceRequest request = new CreateInstanceRequest();
			request.setNodeDetail(node);
			request.setInstanceDetail(detail);
			request.setRegion("us-east-1");
			request.setAvailabilityZone("us-east-1a");
			request.setImageId("ami-0a1e00000000000a1");
			instances[i] = cloud.addInstance(request).getInstanceId();
		}
	}

	@Test
	public void storagesAreAddedFoundSyncedWithEc2AndRemoved() throws Exception {
		String v1 = cloud.addStorage(storage("us-east-1a", 2, "data1")).getStorageId();
		String v2 = cloud.addStorage(storage("us-east-1b", 3, "data2")).getStorageId();
		CloudStorage found = cloud.getStorage("us-east-1", v2);
		assertEquals(Arrays.asList("data2", "us-east-1b", 3, "available"),
				Arrays.<Object>asList(found.getStorageName(), found.getAvailabilityZone(), found.getSize(), found.getState()));
		assertEquals("data1", cloud.getStorage("us-east-1", v1).getStorageName());

		AmazonEC2 ec2 = ec2();
		String outside = ec2.createVolume(new CreateVolumeRequest(4, "us-east-1b")).getVolume().getVolumeId();
		ec2.createTags(new CreateTagsRequest(Arrays.asList(outside), Arrays.asList(new Tag("Name", "made outside"))));
		TreeMap<String, String> names = storageNames();
		assertEquals("made outside", names.get(outside));
		assertEquals(Arrays.asList("data1", "data2"), Arrays.asList(names.get(v1), names.get(v2)));
		ec2.deleteVolume(new DeleteVolumeRequest(outside));
		assertEquals(false, storageNames().containsKey(outside));

		cloud.removeStorage("us-east-1", v1);
		cloud.removeStorage("us-east-1", v2);
		names = storageNames();
		assertEquals(Arrays.asList(false, false), Arrays.asList(names.containsKey(v1), names.containsKey(v2)));
		assertEquals(0, ec2.describeVolumes(new DescribeVolumesRequest().withFilters(
				new com.amazonaws.services.ec2.model.Filter("volume-id", Arrays.asList(v1, v2)))).getVolumes().size());
	}

	@Test
	public void storagesAreAttachedAndDetachedWithTheNodesDisks() throws Exception {
		String v1 = cloud.addStorage(storage("us-east-1a", 2, "logs")).getStorageId();
		String v2 = cloud.addStorage(storage("us-east-1a", 3, "spool")).getStorageId();
		String far = cloud.addStorage(storage("us-east-1b", 1, "far")).getStorageId();
		cloud.attachStorage("us-east-1", instances[0], v1, "/dev/sdf");
		cloud.attachStorage("us-east-1", instances[1], v2, "/dev/sdg");
		CloudStorage s1 = cloud.getStorage("us-east-1", v1), s2 = cloud.getStorage("us-east-1", v2);
		assertEquals(Arrays.asList("test-n1", "/dev/sdf", instances[0], "test-n2", "/dev/sdg", instances[1]), Arrays.asList(
				s1.getFacilityId(), s1.getDeviceName(), s1.getStorageAttachment().getInstanceId(), s2.getFacilityId(), s2.getDeviceName(), s2.getStorageAttachment().getInstanceId()));
		assertEquals(Arrays.asList("/dev/sdf logs storageId=" + v1), disks("test-n1"));
		assertEquals(Arrays.asList("/dev/sdg spool storageId=" + v2), disks("test-n2"));

		String rows = rows();
		for (String[] refused : new String[][] {{v1, instances[1], "/dev/sdh"}, {far, instances[0], "/dev/sdh"}}) {
			try {
				cloud.attachStorage("us-east-1", refused[1], refused[0], refused[2]);
				fail();
			} catch (CloudManagerFault e) {
			}
		}
		assertEquals(rows, rows());

		cloud.detachStorage("us-east-1", instances[0], v1);
		cloud.detachStorage("us-east-1", instances[1], v2);
		assertEquals(Arrays.asList(null, null, "available"), Arrays.asList(cloud.getStorage("us-east-1", v1).getFacilityId(),
				cloud.getStorage("us-east-1", v2).getFacilityId(), cloud.getStorage("us-east-1", v2).getState()));
		assertEquals(Collections.emptyList(), disks("test-n1"));
		assertEquals(Collections.emptyList(), disks("test-n2"));

		AmazonEC2 ec2 = ec2();
		ec2.attachVolume(new AttachVolumeRequest(v1, instances[1], "/dev/sdk"));
		storageNames();
		assertEquals(Arrays.asList("/dev/sdk logs storageId=" + v1), disks("test-n2"));
		ec2.detachVolume(new DetachVolumeRequest(v1));
		storageNames();
		assertEquals(Arrays.asList(null, Collections.emptyList()), Arrays.asList(cloud.getStorage("us-east-1", v1).getFacilityId(), disks("test-n2")));
	}

	@Test
	public void storageBackupsAreAddedFoundRestoredAndRemoved() throws Exception {
		String v1 = cloud.addStorage(storage("us-east-1b", 5, "db")).getStorageId();
		String v2 = cloud.addStorage(storage("us-east-1a", 6, "www")).getStorageId();
		String b1 = cloud.addStorageBackup(backup(v1, "db daily")).getSnapshotId();
		String b2 = cloud.addStorageBackup(backup(v2, "www daily")).getSnapshotId();
		CloudStorageBackup found = cloud.getStorageBackup("us-east-1", b1);
		assertEquals(Arrays.<Object>asList("db daily", v1, "db", "us-east-1b", 5),
				Arrays.<Object>asList(found.getSnapshotName(), found.getStorageId(), found.getStorageName(), found.getAvailabilityZone(), found.getStorageSize()));
		List<String> listed = new ArrayList<String>();
		for (CloudStorageBackup b : cloud.getStorageBackupsByRegion("us-east-1")) {
			listed.add(b.getSnapshotId() + " " + b.getStorageName());
		}
		Collections.sort(listed);
		List<String> expected = Arrays.asList(b1 + " db", b2 + " www");
		Collections.sort(expected);
		assertEquals(expected, listed);

		List<String> restored = new ArrayList<String>();
		for (String b : new String[] {b1, b2}) {
			CreateStorageRequest request = new CreateStorageRequest();
			request.setRegion("us-east-1");
			request.setSnapshotId(b);
			CloudStorage s = cloud.restoreStorage(request);
			restored.add(s.getStorageName() + " " + s.getAvailabilityZone() + " " + s.getSize() + " " + s.getSnapshotId());
		}
		assertEquals(Arrays.asList("db us-east-1b 5 " + b1, "www us-east-1a 6 " + b2), restored);

		cloud.removeStorageBackup("us-east-1", b1);
		cloud.removeStorageBackup("us-east-1", b2);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(cloud.getStorageBackupsByRegion("us-east-1").size(), ec2().describeSnapshots(
				new DescribeSnapshotsRequest().withFilters(new com.amazonaws.services.ec2.model.Filter("snapshot-id", Arrays.asList(b1, b2)))).getSnapshots().size()));
	}

	@Test
	public void emptyRequiredFieldsAreValidationFaults() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			try {
				switch (i) {
				case 0: cloud.addStorage(null); break;
				case 1: cloud.attachStorage("us-east-1", instances[0], "vol-1", null); break;
				case 2: cloud.getStorage("us-east-1", null); break;
				default: cloud.addStorageBackup(backup("vol-1", null));
				}
				fail();
			} catch (ValidationFault e) {
				ids.add(e.getMessage());
			}
		}
		assertEquals(4, ids.size());
		assertEquals("createStorageBackupRequest.snapshotName is required.", ids.get(3));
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
			if (!"/dev/sda1".equals(d.getDeviceName())) {
				disks.add(d.getDeviceName() + " " + d.getDeviceDisplayName() + " " + d.getDeviceDescription());
			}
		}
		return disks;
	}

	/** The storage rows and the nodes' disk rows as they are in the database. */
	private static String rows() throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection conn = DriverManager.getConnection(CloudPropertyConstants.jdbc_url.value(),
				CloudPropertyConstants.jdbc_user.value(), CloudPropertyConstants.jdbc_password.value());
				Statement stmt = conn.createStatement()) {
			for (String sql : new String[] {"SELECT * FROM cc_cloud_storage ORDER BY storage_id",
					"SELECT * FROM repository_node_disk ORDER BY facility_id, device_index"}) {
				try (ResultSet rs = stmt.executeQuery(sql)) {
					while (rs.next()) {
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
							rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? " " : "\n");
						}
					}
				}
			}
		}
		return rows.toString();
	}

	private static AmazonEC2 ec2() {
		return AmazonEC2ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(
				new BasicAWSCredentials("AKIASTANDINROOT00001", "rootSecretKey0000000000000000000000000001")))
				.withEndpointConfiguration(new EndpointConfiguration(CloudPropertyConstants.aws_ec2_endpoint.value(), "us-east-1")).build();
	}
}
