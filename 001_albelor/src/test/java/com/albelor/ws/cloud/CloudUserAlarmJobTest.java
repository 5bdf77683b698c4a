/*
 * Exercises the running manager end to end: the class rule starts it, addCloudUser gives the
 * endpoint every test shares, and the tests call that endpoint, make resources directly through
 * the EC2 and CloudWatch clients, and fire scheduler jobs looked up through JNDI. Results are
 * checked through the endpoint and through direct JDBC counts. Jobs run apart from the test
 * thread, so their effects are polled with awaitCount rather than read once. cloudUser and alarm
 * build the beans; charge writes billing datapoints.
 */
package com.albelor.ws.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.RunningManager;
import com.albelor.cloud.bean.AvailabilityZone;
import com.albelor.cloud.bean.BillingAlarm;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.bean.Region;
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.Subnet;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.notify.bean.NotifyRelationInfo;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * The jobs through the manager's web service and its scheduler: cloud users, billing alarms,
 * reference data, the billing-alarm job and the auto-detection job. The cloud user test-root
 * (root of the stand-in's account 123456789012) belongs to RunningManager.USER.
 */
public class CloudUserAlarmJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	/**
	 * By the assertions below, ALICE's keys belong to an IAM user "alice" in account 123456789012,
	 * and OTHER's keys are the root keys of account 210987654321.
	 */
	private static final String ALICE = "AKIASTANDINALICE0001", ALICE_SECRET = "aliceSecretKey000000000000000000000000001";
	private static final String OTHER = "AKIASTANDINOTHER0001", OTHER_SECRET = "otherSecretKey000000000000000000000000001";

	/**
	 * Set once for the class and shared by every test, so cloud users and alarms made in one test
	 * stay unless removed.
	 */
	private static CloudEndpoint cloud;

	@BeforeClass
	public static void addCloudUser() throws Exception {
		cloud = manager.addCloudUser();
	}

	@Test
	public void cloudUsersAreAddedFoundModifiedAndRemovedWithTheirChildren() throws Exception {
		// A parent cloud user takes the account's root keys; a null parent makes cloudUser give it
		// the parent type.
		cloud.addCloudUser(cloudUser("test-parent", null, RunningManager.ROOT_KEY, RunningManager.ROOT_SECRET, "test-owner"));
		// The child's resource id is the ARN of the IAM user behind its keys, in its parent's
		// account.
		assertEquals("arn:aws:iam::123456789012:user/alice",
				cloud.addCloudUser(cloudUser("test-child", "test-parent", ALICE, ALICE_SECRET, "test-user")).getCloudResourceId());
		cloud.addCloudUser(cloudUser("test-other", null, OTHER, OTHER_SECRET, "test-owner2"));
		// Counts rows whose secret_key column holds the root secret exactly as given; none may.
		assertEquals(0, count("SELECT count(*) FROM cc_cloud_user WHERE secret_key = ?", RunningManager.ROOT_SECRET));
		List<String> refusals = new ArrayList<String>();
		// Three refusals, in order: a child whose keys are not in its parent's account, a parent
		// given IAM user keys instead of root keys, and an empty id. The messages are compared in
		// that order.
		for (CloudUser refused : new CloudUser[] {cloudUser("test-child2", "test-other", ALICE, ALICE_SECRET, "test-user2"),
				cloudUser("test-parent2", null, ALICE, ALICE_SECRET, "test-owner"),
				cloudUser("", null, RunningManager.ROOT_KEY, RunningManager.ROOT_SECRET, "test-owner")}) {
			try {
				cloud.addCloudUser(refused);
				fail();
			} catch (ValidationFault e) {
				refusals.add(e.getMessage());
			}
		}
		assertEquals(Arrays.asList("A child cloud user needs the keys of an IAM user in the account of its parent.",
				"A parent cloud user needs the keys of the account (root).",
				"cloudUser.cloudUserId must be an id of 1 to 64 characters, each a letter (A-Z, a-z), a digit, \".\", \"_\" or \"-\"."),
				refusals);
		try {
			// The root access key paired with another account's secret is refused as well.
			cloud.addCloudUser(cloudUser("test-parent3", null, RunningManager.ROOT_KEY, OTHER_SECRET, "test-owner"));
			fail();
		} catch (ValidationFault e) {
		}

		assertEquals("arn:aws:iam::210987654321:root", cloud.getCloudUser("test-other").getCloudResourceId());
		// Filtering on parentCloudUserId returns only the one child of "test-parent".
		List<CloudUser> children = cloud.getCloudUsers(Arrays.asList(new Filter("parentCloudUserId", "test-parent")));
		assertEquals(Arrays.<Object>asList(1, "test-child"), Arrays.<Object>asList(children.size(), children.get(0).getCloudUserId()));
		// "test-root" is the cloud user that the manager rule adds; testCloudUsers sorts, so this
		// order holds whatever order the endpoint returns.
		assertEquals(Arrays.asList("test-child", "test-other", "test-parent", "test-root"), testCloudUsers());

		// The modification sends a null userId and a new name, and the name comes back changed.
		CloudUser modified = cloudUser("test-child", "test-parent", ALICE, ALICE_SECRET, null);
		modified.setCloudUserName("alice (ops)");
		assertEquals("alice (ops)", cloud.modifyCloudUser(modified).getCloudUserName());
		// Changing the secret to one that does not match ALICE's access key must be refused.
		modified.setSecretKey(OTHER_SECRET);
		try {
			cloud.modifyCloudUser(modified);
			fail();
		} catch (ValidationFault e) {
		}

		// Removing the parent also removes its child: afterwards only "test-root" remains.
		cloud.removeCloudUser("test-parent");
		cloud.removeCloudUser("test-other");
		assertEquals(Arrays.asList("test-root"), testCloudUsers());
	}

	@Test
	public void billingAlarmsAreAddedWithTheirNotificationsFoundModifiedAndRemoved() throws Exception {
		cloud.addBillingAlarm(alarm("test-a1", "AmazonEC2", true));
		try {
			// A null alarm name is refused on add; the catch takes any CloudManagerFault.
			BillingAlarm unnamed = alarm("test-a2", "AmazonS3", true);
			unnamed.setAlarmName(null);
			cloud.addBillingAlarm(unnamed);
			fail();
		} catch (CloudManagerFault e) {
		}

		BillingAlarm found = cloud.getBillingAlarm("test-a1");
		assertEquals("AmazonEC2", found.getTarget());
		// The alarm is given no cloud user id, yet it is stored under the manager's CLOUD_USER.
		assertEquals(RunningManager.CLOUD_USER, found.getCloudUserId());
		assertEquals("mail-test-a1", found.getNotifyRelationInfos().get(0).getNotifyId());
		List<String> ids = new ArrayList<String>();
		for (BillingAlarm alarm : cloud.getAllBillingAlarm()) {
			ids.add(alarm.getAlarmId());
		}
		assertTrue(ids.contains("test-a1"));

		// With a null target, alarm leaves name, description, target, limits and valid flag null;
		// the stored target still comes back as AmazonEC2.
		BillingAlarm changed = alarm("test-a1", null, null);
		changed.setThresholdWarnLimit(500.0);
		changed.getNotifyRelationInfos().get(0).setNotifyId("mail-changed");
		BillingAlarm modified = cloud.modifyBillingAlarm(changed);
		assertEquals(500.0, modified.getThresholdWarnLimit(), 0);
		assertEquals("AmazonEC2", modified.getTarget());
		assertEquals("mail-changed", modified.getNotifyRelationInfos().get(0).getNotifyId());

		cloud.removeBillingAlarm("test-a1");
		// Removing the alarm also deletes the notify_relation rows of its group, which alarm names
		// id + "-group".
		assertEquals(0, count("SELECT count(*) FROM notify_relation WHERE notify_group_id = ?", "test-a1-group"));
		try {
			cloud.getBillingAlarm("test-a1");
			fail();
		} catch (CloudManagerFault e) {
		}
	}

	@Test
	public void referenceDataIsListed() throws Exception {
		AmazonEC2 ec2 = RunningManager.ec2();
		// Makes a 1 GiB volume in us-east-1a and a snapshot of it described "test-snapshot", so
		// the description filter below finds exactly that snapshot.
		ec2.createSnapshot(new CreateSnapshotRequest(ec2.createVolume(new CreateVolumeRequest(1, "us-east-1a"))
				.getVolume().getVolumeId(), "test-snapshot"));
		assertEquals("AWS", cloud.getAllCloudType().get(0).getCloudId());
		// Names are gathered in call order, so the assertion below fixes both the listed values
		// and the order each call returns them in.
		List<String> names = new ArrayList<String>();
		for (Region region : cloud.getAllRegion()) {
			names.add(region.getRegionName());
		}
		for (AvailabilityZone zone : cloud.getAvailabilityZones("ap-northeast-1")) {
			names.add(zone.getZoneName());
		}
		for (Image image : cloud.getImages("us-east-1", new ArrayList<Filter>())) {
			names.add(image.getName());
		}
		for (SecurityGroup group : cloud.getSecurityGroupsByRegion("us-east-1")) {
			names.add(group.getGroupName());
		}
		for (SecurityGroup group : cloud.getSecurityGroups("us-east-1", Arrays.asList(new Filter("group-name", "web")))) {
			names.add(group.getGroupId());
		}
		for (Subnet subnet : cloud.getSubnets("us-east-1", new ArrayList<Filter>())) {
			names.add(subnet.getCidrBlock());
		}
		for (KeyPair key : cloud.getKeyNames("us-east-1")) {
			names.add(key.getKeyName());
		}
		for (Snapshot snapshot : cloud.getSnapshots("us-east-1", Arrays.asList(new Filter("description", "test-snapshot")))) {
			names.add(snapshot.getDescription());
		}
		assertEquals(Arrays.asList("us-east-1", "ap-northeast-1", "ap-northeast-1a", "ap-northeast-1c", "standin-linux",
				"standin-windows", "default", "web", "sg-0a1e00000000000a2", "10.1.1.0/24", "10.1.2.0/24", "standin-key", "ops-key",
				"test-snapshot"), names);
		assertTrue(cloud.getAllInstanceType().containsAll(Arrays.asList("t1.micro", "m1.small")));
		assertTrue(cloud.getAllVolumeType().containsAll(Arrays.asList("standard", "io1")));
		// Unlike the two checks above, service names are compared as the full list, in order.
		assertEquals(Arrays.asList("AmazonEC2", "AmazonS3", "AWSDataTransfer"), cloud.getAllServiceName());
	}

	@Test
	public void billingAlarmJobNotifiesByTheLatestCharges() throws Exception {
		// "test-off" is disabled: it matches "test-%" but is left out of both the expected count
		// of four and the priority map, so it must produce no event.
		cloud.addBillingAlarm(alarm("test-off", "AmazonEC2", false));
		String[] targets = {"Total", "AmazonEC2", "AmazonS3", "AWSDataTransfer"};
		for (String target : targets) {
			// Each target gets an alarm with info limit 50 and warn limit 100 from alarm.
			cloud.addBillingAlarm(alarm("test-" + target, target, true));
		}
		// An application given to an alarm is carried by its notifications.
		BillingAlarm named = alarm("test-AmazonS3", "AmazonS3", true);
		named.setApplication("S3 charges");
		cloud.modifyBillingAlarm(named);
		// The client uses the root credentials and the manager's CloudWatch endpoint property, so
		// the billing job reads the datapoints written here.
		AmazonCloudWatch watch = AmazonCloudWatchClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(
				new BasicAWSCredentials(RunningManager.ROOT_KEY, RunningManager.ROOT_SECRET)))
				.withEndpointConfiguration(new EndpointConfiguration(CloudPropertyConstants.aws_cloudwatch_endpoint.value(), "us-east-1"))
				.build();
		long now = System.currentTimeMillis();
		// EstimatedCharges is cumulative: the latest datapoint (120) counts, not the earlier one (40).
		charge(watch, null, now - 7200000, 40);
		charge(watch, null, now - 300000, 120);
		// AmazonEC2 gets 60 and AmazonS3 10; AWSDataTransfer gets no datapoint at all.
		charge(watch, "AmazonEC2", now - 300000, 60);
		charge(watch, "AmazonS3", now - 300000, 10);

		trigger("billingAlarm");
		// Waits for one event per enabled alarm, four here.
		awaitCount(targets.length, "SELECT count(*) FROM notify_event WHERE monitor_id LIKE ?", "test-%");
		Map<String, Integer> priorities = new HashMap<String, Integer>();
		Map<String, String> applications = new HashMap<String, String>();
		try (Connection conn = connection();
				PreparedStatement stmt = conn.prepareStatement("SELECT monitor_id, priority, application FROM notify_event WHERE monitor_id LIKE ?")) {
			stmt.setString(1, "test-%");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				priorities.put(rs.getString(1), rs.getInt(2));
				applications.put(rs.getString(1), rs.getString(3));
			}
		}
		assertEquals("S3 charges", applications.get("test-AmazonS3"));
		// An alarm with no application gets "Billing Alerts" on its event.
		assertEquals("Billing Alerts", applications.get("test-Total"));
		Map<String, Integer> expected = new HashMap<String, Integer>();
		// Against info 50 and warn 100, Total at 120 is over both and gets priority 0, AmazonEC2
		// at 60 is over info only and gets 2, AmazonS3 at 10 is under both and gets 3, and
		// AWSDataTransfer with no datapoint gets 1.
		expected.put("test-Total", 0);
		expected.put("test-AmazonEC2", 2);
		expected.put("test-AmazonS3", 3);
		expected.put("test-AWSDataTransfer", 1);
		assertEquals(expected, priorities);
	}

	@Test
	public void autoDetectionJobTakesInWhatIsMadeAndRemovedOutsideTheManager() throws Exception {
		AmazonEC2 ec2 = RunningManager.ec2();
		// The instances and 2 GiB volumes are made straight through EC2, so the manager learns of
		// them only through the detection job.
		String[] instances = new String[2], volumes = new String[2];
		for (int i = 0; i < 2; i++) {
			instances[i] = ec2.runInstances(new RunInstancesRequest("ami-0a1e00000000000a1", 1, 1).withInstanceType("t1.micro"))
					.getReservation().getInstances().get(0).getInstanceId();
			volumes[i] = ec2.createVolume(new CreateVolumeRequest(2, "us-east-1b")).getVolume().getVolumeId();
		}
		// The job name is the one the scheduler registers under the group "CLOUD_MANAGEMENT".
		trigger("AotoDetection");
		for (String id : instances) {
			// The join counts an instance only if a repository facility with its facility id
			// exists and it is registered with regist_status 0, so detection must make the node
			// too.
			awaitCount(1, "SELECT count(*) FROM cc_cloud_instance i JOIN repository_facility f ON f.facility_id = i.facility_id"
					+ " WHERE i.instance_id = ? AND i.regist_status = 0", id);
		}
		for (String id : volumes) {
			awaitCount(1, "SELECT count(*) FROM cc_cloud_storage WHERE storage_id = ? AND regist_status = 0", id);
		}

		// Only the first instance and volume are removed, so the second pair shows that the next
		// run leaves what still exists.
		ec2.terminateInstances(new TerminateInstancesRequest(Arrays.asList(instances[0])));
		ec2.deleteVolume(new DeleteVolumeRequest(volumes[0]));
		trigger("AotoDetection");
		// Marked deleted, its node removed, and then, linked to no node, dropped from the rows.
		awaitCount(0, "SELECT count(*) FROM cc_cloud_instance WHERE instance_id = ?", instances[0]);
		awaitCount(0, "SELECT count(*) FROM repository_facility WHERE facility_id = ?", instances[0]);
		// The removed volume, and the root volume that went with the instance and its node.
		awaitCount(0, "SELECT count(*) FROM cc_cloud_storage WHERE storage_id = ? OR facility_id = ?", volumes[0], instances[0]);
		// The untouched instance and volume keep their rows after the second run.
		assertEquals(1, count("SELECT count(*) FROM cc_cloud_instance WHERE instance_id = ? AND regist_status = 0", instances[1]));
		assertEquals(1, count("SELECT count(*) FROM cc_cloud_storage WHERE storage_id = ?", volumes[1]));
	}

	private static CloudUser cloudUser(String id, String parent, String accessKey, String secretKey, String userId) {
		CloudUser user = new CloudUser();
		user.setCloudUserId(id);
		user.setCloudUserName(id);
		user.setDescription("cloud user " + id);
		// A null parent gives the parent type, any other value the child type.
		user.setCloudUserType(parent == null ? CloudUserType.parent : CloudUserType.child);
		user.setParentCloudUserId(parent);
		user.setAccessKey(accessKey);
		user.setSecretKey(secretKey);
		user.setUserId(userId);
		return user;
	}

	private static BillingAlarm alarm(String id, String target, Boolean valid) {
		BillingAlarm alarm = new BillingAlarm();
		alarm.setAlarmId(id);
		// A null target makes a partial bean for modification: name, description, target and both
		// limits stay null, while the id, group and notification are always filled.
		alarm.setAlarmName(target == null ? null : "alarm " + id);
		alarm.setDescription(target == null ? null : "charges of " + target);
		alarm.setTarget(target);
		alarm.setThresholdInfoLimit(target == null ? null : 50.0);
		alarm.setThresholdWarnLimit(target == null ? null : 100.0);
		alarm.setValidFlg(valid);
		// The group and the relation share id + "-group", and the notify id is "mail-" + id, which
		// is what the tests read back.
		alarm.setNotifyGroupId(id + "-group");
		NotifyRelationInfo info = new NotifyRelationInfo();
		info.setNotifyGroupId(id + "-group");
		info.setNotifyId("mail-" + id);
		info.setNotifyType(1);
		alarm.setNotifyRelationInfos(new ArrayList<NotifyRelationInfo>(Arrays.asList(info)));
		return alarm;
	}

	private static void charge(AmazonCloudWatch watch, String service, long time, double value) {
		// Every datum carries the USD Currency dimension; a null service leaves out ServiceName,
		// which makes it the account total.
		MetricDatum datum = new MetricDatum().withMetricName("EstimatedCharges").withTimestamp(new Date(time)).withValue(value)
				.withDimensions(new Dimension().withName("Currency").withValue("USD"));
		if (service != null) {
			datum.withDimensions(new Dimension().withName("ServiceName").withValue(service));
		}
		watch.putMetricData(new PutMetricDataRequest().withNamespace("AWS/Billing").withMetricData(datum));
	}

	/** Fires the job of the manager's scheduler now, as its start does. */
	private static void trigger(String job) throws Exception {
		((Scheduler) new InitialContext().lookup("DBMSScheduler")).triggerJob(job, "CLOUD_MANAGEMENT");
	}

	/** The ids of the cloud users that start with "test-", in order. */
	private static List<String> testCloudUsers() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (CloudUser user : cloud.getAllCloudUser()) {
			if (user.getCloudUserId().startsWith("test-")) {
				ids.add(user.getCloudUserId());
			}
		}
		// Sorting makes the comparisons independent of the order getAllCloudUser returns.
		Collections.sort(ids);
		return ids;
	}

	private static void awaitCount(int expected, String sql, String... args) throws Exception {
		// Polls up to 100 times with 200 ms pauses, about 20 seconds, then asserts once more so a
		// timeout fails with the SQL and its arguments in the message.
		for (int i = 0; i < 100 && count(sql, args) != expected; i++) {
			Thread.sleep(200);
		}
		assertEquals(sql + " " + Arrays.toString(args), expected, count(sql, args));
	}

	private static int count(String sql, String... args) throws Exception {
		try (Connection conn = connection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// Every argument is bound as a string, from parameter 1 on.
				stmt.setString(i + 1, args[i]);
			}
			ResultSet rs = stmt.executeQuery();
			// A count(*) query always yields one row, so the first column of the first row is the
			// count.
			rs.next();
			return rs.getInt(1);
		}
	}

	private static Connection connection() throws Exception {
		// Opens a plain JDBC connection from the manager's jdbc properties, separate from any
		// connection the manager holds.
		return DriverManager.getConnection(CloudPropertyConstants.jdbc_url.value(), CloudPropertyConstants.jdbc_user.value(),
				CloudPropertyConstants.jdbc_password.value());
	}
}
