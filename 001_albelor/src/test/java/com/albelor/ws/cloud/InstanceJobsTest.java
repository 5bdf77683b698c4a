package com.albelor.ws.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.RunningManager;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.InstanceDetail;
import com.albelor.cloud.bean.InstanceRegistStateType;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.TemplateJobsArgument;
import com.albelor.cloud.util.aws.AmazonEC2Provider;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.fault.FacilityNotFound;
import com.albelor.jobmanagement.bean.JobParameterInfo;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.ejb.session.JobControllerUtil;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The instance, template and instance backup jobs through the web service of the started manager,
 * with nodes of instances found in EC2 registered by hand (autoregist_instance off), no sync in the
 * background but the one at the start, and short waits for agents and jobs. The job engine's
 * stand-in has the job units of the sample file.
 */
public class InstanceJobsTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager("autoregist_instance=off", "autoupdate_interval=0 0 0 1 1 ?",
			"agent_connection_interval=100", "templatejob_endcheck_interval=100", "jobunits_file=../stubs/platform/jobunits.properties");

	private static final String REGION = "us-east-1";
	private static final String LINUX = "ami-0a1e00000000000a1";
	private static final String WINDOWS = "ami-0a1e00000000000a2";
	private static CloudEndpoint cloud;

	@BeforeClass
	public static void addCloudUser() throws Exception {
		cloud = manager.cloud(RunningManager.USER, RunningManager.PASSWORD);
		CloudUser user = new CloudUser();
		user.setCloudUserId("test-root");
		user.setCloudUserName("root");
		user.setDescription("root of the account");
		user.setCloudUserType(CloudUserType.parent);
		user.setAccessKey("AKIASTANDINROOT00001");
		user.setSecretKey("rootSecretKey0000000000000000000000000001");
		user.setUserId(RunningManager.USER);
		cloud.addCloudUser(user);
	}

	@Test
	public void instancesAreAddedStoppedStartedAndRemoved() throws Exception {
		CloudInstance web = cloud.addInstance(create("test-web", "us-east-1a", LINUX));
		CloudInstance win = cloud.addInstance(create("test-win", "us-east-1b", WINDOWS));
		for (CloudInstance added : Arrays.asList(web, win)) {
			NodeInfo node = repository().getNode(added.getFacilityId());
			assertEquals(added.getInstanceId(), node.getCloudResourceId());
			assertEquals(added.getAvailabilityZone(), repository().getExecTargetFacilityTree(node.getFacilityId(), Locale.getDefault())
					.getParent().getData().getFacilityId());
			assertEquals("/dev/sda1", node.getNodeDiskInfo().get(0).getDeviceName());
			CloudInstance got = cloud.getInstance(REGION, added.getInstanceId());
			assertEquals(InstanceRegistStateType.registered, got.getRegistState());
			assertEquals(InstanceStateKind.running, got.getState());

			assertEquals(InstanceStateKind.running, cloud.stopInstance(stop(added.getInstanceId(), null, null)).getPreviousState());
			assertEquals(InstanceStateKind.stopped, cloud.getInstance(REGION, added.getInstanceId()).getState());
			assertEquals(InstanceStateKind.stopped, cloud.startInstance(start(added.getInstanceId(), null, null)).getPreviousState());
			assertEquals(added == web ? 0 : 16, Base64.getDecoder().decode(cloud.getWindowsPassword(REGION, added.getInstanceId())).length);
		}
		assertTrue(ids(cloud.getInstancesByRegion(REGION), false).containsAll(ids(Arrays.asList(web, win), false)));

		cloud.removeInstance(REGION, web.getInstanceId());
		cloud.removeInstance(REGION, win.getInstanceId());
		assertTrue(Collections.disjoint(ids(cloud.getInstancesByRegion(REGION), false), ids(Arrays.asList(web, win), false)));
		awaitNoNode("test-web");
		awaitNoNode("test-win");
	}

	@Test
	public void refusedLaunchesAndEmptyFieldsLeaveNothingBehind() throws Exception {
		CloudInstance kept = cloud.addInstance(create("test-kept", "us-east-1a", LINUX));
		for (CreateInstanceRequest refused : Arrays.asList(create("test-refused", "us-east-1a", "ami-0a1e0000000000bad"),
				create("test-kept", "us-east-1b", LINUX))) {
			try {
				cloud.addInstance(refused);
				fail();
			} catch (CloudManagerFault e) {
			}
		}
		assertNoNode("test-refused");
		assertEquals(kept.getInstanceId(), repository().getNode("test-kept").getCloudResourceId());
		Set<String> rows = ids(cloud.getInstancesByRegion(REGION), false);
		List<Reservation> named = ec2().describeInstances(new DescribeInstancesRequest().withFilters(
				new Filter("tag:Name", Arrays.asList("test-kept node")))).getReservations();
		assertEquals(2, named.size());
		for (Reservation r : named) {
			String id = r.getInstances().get(0).getInstanceId();
			assertEquals(!id.equals(kept.getInstanceId()), "terminated".equals(r.getInstances().get(0).getState().getName()));
			assertEquals(id.equals(kept.getInstanceId()), rows.contains(id));
		}
		try {
			cloud.getWindowsPassword(REGION, "i-0a1e000000000bad");
			fail();
		} catch (CloudManagerFault e) {
		}

		CreateInstanceRequest emptyImage = create("test-empty", "us-east-1a", null);
		CreateInstanceBackupRequest emptyName = new CreateInstanceBackupRequest();
		emptyName.setRegion(REGION);
		emptyName.setInstanceId("i-0000");
		emptyName.setNoReboot(true);
		emptyName.setWithEBSVolume(true);
		try {
			cloud.addInstance(emptyImage);
			fail();
		} catch (ValidationFault e) {
		}
		try {
			cloud.addInstanceBackup(emptyName);
			fail();
		} catch (ValidationFault e) {
		}
		assertNoNode("test-empty");
	}

	@Test
	public void instancesOfEc2AreListedRegisteredAndUnregistered() throws Exception {
		List<Instance> launched = ec2().runInstances(new RunInstancesRequest()
				.withImageId(LINUX).withMinCount(2).withMaxCount(2)).getReservation().getInstances();
		String[] ids = {launched.get(0).getInstanceId(), launched.get(1).getInstanceId()};
		assertEquals(2, listed(ids).size());
		for (CloudInstance i : listed(ids)) {
			assertEquals(InstanceRegistStateType.unregistered, i.getRegistState());
			assertNull(i.getFacilityId());
		}
		for (String id : ids) {
			RegistNodeRequest regist = new RegistNodeRequest();
			regist.setRegion(REGION);
			regist.setInstanceId(id);
			regist.setNodeDetail(node("test-" + id));
			assertEquals("test-" + id, cloud.registNode(regist).getFacilityId());
			assertEquals(id, repository().getNode("test-" + id).getCloudResourceId());
		}

		ec2().terminateInstances(new TerminateInstancesRequest().withInstanceIds(ids));
		assertEquals(2, listed(ids).size());
		for (CloudInstance i : listed(ids)) {
			assertEquals(InstanceRegistStateType.deleted, i.getRegistState());
		}
		for (String id : ids) {
			cloud.unregistNode(REGION, id);
			assertNull(repository().getNode("test-" + id).getCloudResourceId());
		}
		assertEquals(0, listed(ids).size());
	}

	@Test
	public void templatesAreAddedModifiedListedAndRemoved() throws Exception {
		cloud.addTemplate(template("test-t1", LINUX));
		cloud.addTemplate(template("test-t2", WINDOWS));
		CloudTemplate modified = template("test-t2", LINUX);
		modified.setTemplateName("modified");
		cloud.modifyTemplate(modified);
		assertEquals(LINUX, cloud.getTemplate("test-t1").getImageId());
		assertEquals("modified", cloud.getTemplate("test-t2").getTemplateName());
		assertEquals(LINUX, cloud.getTemplate("test-t2").getImageId());
		assertTrue(templateIds().containsAll(Arrays.asList("test-t1", "test-t2")));
		cloud.removeTemplate("test-t1");
		cloud.removeTemplate("test-t2");
		assertTrue(Collections.disjoint(templateIds(), Arrays.asList("test-t1", "test-t2")));

		// the directory that the manager lists, made as a run makes it
		File scripts = new File("/opt/hinemos/var/cloud/");
		scripts.mkdirs();
		File[] made = {new File(scripts, "test-launch.sh"), new File(scripts, "test-stop.sh")};
		try {
			for (File script : made) {
				script.createNewFile();
			}
			assertTrue(cloud.getTemplateScripts().containsAll(Arrays.asList("test-launch.sh", "test-stop.sh")));
		} finally {
			for (File script : made) {
				script.delete();
			}
		}
	}

	@Test
	public void templateJobsRunOnLaunchStopAndStart() throws Exception {
		CloudTemplate template = template("test-t3", WINDOWS);
		template.setLaunchJobId("launch");
		cloud.addTemplate(template);

		for (String name : new String[] {"test-app1", "test-app2"}) {
			CreateInstanceByTemplateRequest request = new CreateInstanceByTemplateRequest();
			request.setTemplateId("test-t3");
			request.setNodeDetail(node(name));
			request.setInstanceDetail(new InstanceDetail());
			request.setArguments(arguments("launch", name));
			CloudInstance instance = cloud.addInstanceByTemplate(request);
			assertEquals("test-t3", instance.getTemplateId());
			awaitParam("aws_launch", name);

			assertEquals(InstanceStateKind.running, cloud.stopInstance(stop(instance.getInstanceId(), "stop", name)).getCurrentState());
			awaitParam("aws_stop", name);
			for (int i = 0; i < 50 && cloud.getInstance(REGION, instance.getInstanceId()).getState() != InstanceStateKind.stopped; i++) {
				Thread.sleep(100);
			}
			assertEquals(InstanceStateKind.stopped, cloud.getInstance(REGION, instance.getInstanceId()).getState());

			assertEquals(InstanceStateKind.stopped, cloud.startInstance(start(instance.getInstanceId(), "start", name)).getPreviousState());
			awaitParam("aws_start", name);
		}
		cloud.removeTemplate("test-t3");
	}

	@Test
	public void instanceBackupsAreAddedListedRestoredAndRemoved() throws Exception {
		CloudInstance source = cloud.addInstance(create("test-db", "us-east-1b", LINUX));
		CloudInstanceBackup[] backups = new CloudInstanceBackup[2];
		for (int n = 0; n < 2; n++) {
			CreateInstanceBackupRequest request = new CreateInstanceBackupRequest();
			request.setRegion(REGION);
			request.setInstanceId(source.getInstanceId());
			request.setImageName("test-backup" + n);
			request.setNoReboot(true);
			request.setWithEBSVolume(n == 0);
			backups[n] = cloud.addInstanceBackup(request);
			CloudInstanceBackup got = cloud.getInstanceBackup(REGION, backups[n].getImageId());
			assertEquals("test-backup" + n, got.getImageName());
			assertEquals("test-db", got.getFacilityId());
			assertEquals("standin-key", got.getKeyName());
			assertEquals("us-east-1b", got.getAvailabilityZone());
		}
		assertEquals(2, cloud.getInstanceBackupsByRegion(REGION).size());

		RestoreInstanceRequest replacing = new RestoreInstanceRequest();
		replacing.setRegion(REGION);
		replacing.setImageId(backups[0].getImageId());
		CloudInstance restored = cloud.restoreInstance(replacing);
		assertEquals("test-db", restored.getFacilityId());
		assertEquals(restored.getInstanceId(), repository().getNode("test-db").getCloudResourceId());
		assertNull(cloud.getInstance(REGION, source.getInstanceId()).getFacilityId());
		RestoreInstanceRequest beside = new RestoreInstanceRequest();
		beside.setRegion(REGION);
		beside.setImageId(backups[1].getImageId());
		beside.setNodeDetail(node("test-db2"));
		restored = cloud.restoreInstance(beside);
		assertEquals(restored.getInstanceId(), repository().getNode("test-db2").getCloudResourceId());
		assertEquals(backups[1].getImageId(), restored.getImageId());

		for (CloudInstanceBackup backup : backups) {
			cloud.removeInstanceBackup(REGION, backup.getImageId());
			try {
				cloud.getInstanceBackup(REGION, backup.getImageId());
				fail();
			} catch (CloudManagerFault e) {
			}
		}
		assertEquals(0, cloud.getInstanceBackupsByRegion(REGION).size());
		assertEquals(0, ec2().describeSnapshots(new DescribeSnapshotsRequest().withOwnerIds("self")).getSnapshots().size());
	}

	private static CreateInstanceRequest create(String facilityId, String zone, String imageId) {
		InstanceDetail detail = new InstanceDetail();
		detail.setKeyName("standin-key");
		CreateInstanceRequest request = new CreateInstanceRequest();
		request.setNodeDetail(node(facilityId));
		request.setInstanceDetail(detail);
		request.setRegion(REGION);
		request.setAvailabilityZone(zone);
		request.setImageId(imageId);
		return request;
	}

	private static NodeDetail node(String facilityId) {
		NodeDetail node = new NodeDetail();
		node.setFacilityId(facilityId);
		node.setFacilityName(facilityId + " node");
		return node;
	}

	private static CloudTemplate template(String templateId, String imageId) {
		CloudTemplate template = new CloudTemplate();
		template.setTemplateId(templateId);
		template.setTemplateName(templateId);
		template.setRegion(REGION);
		template.setImageId(imageId);
		return template;
	}

	private static List<TemplateJobsArgument> arguments(String jobId, String arg) {
		TemplateJobsArgument argument = new TemplateJobsArgument();
		argument.setJobId(jobId);
		argument.setArg(arg);
		return Arrays.asList(argument);
	}

	/** Starts the instance, and with a job id runs that job with the argument given as its parameter aws_(job id). */
	private static StartInstanceRequest start(String instanceId, String jobId, String arg) {
		StartInstanceRequest request = new StartInstanceRequest();
		request.setRegion(REGION);
		request.setInstanceId(instanceId);
		request.setRunJobFlg(jobId != null);
		request.setJobId(jobId);
		request.setArguments(arguments(jobId, arg));
		return request;
	}

	private static StopInstanceRequest stop(String instanceId, String jobId, String arg) {
		StopInstanceRequest request = new StopInstanceRequest();
		request.setRegion(REGION);
		request.setInstanceId(instanceId);
		request.setRunJobFlg(jobId != null);
		request.setJobId(jobId);
		request.setArguments(arguments(jobId, arg));
		return request;
	}

	/** Waits up to 5 s for the job unit AWS to hold the value in the parameter. */
	private static void awaitParam(String paramId, String value) throws Exception {
		String found = null;
		for (int i = 0; i < 50 && !value.equals(found); i++) {
			Thread.sleep(100);
			JobTreeItem jobunit = JobControllerUtil.getLocalHome().create().getJobTree(true, Locale.getDefault()).getChildren().get(0).getChildren().get(0);
			for (JobParameterInfo param : jobunit.getData().getParam()) {
				if (param.getParamId().equals(paramId)) {
					found = param.getValue();
				}
			}
		}
		assertEquals(value, found);
	}

	/** Waits up to 5 s for the node (deleted on a thread of its own) to go. */
	private static void awaitNoNode(String facilityId) throws Exception {
		for (int i = 0; i < 50; i++) {
			try {
				repository().getNode(facilityId);
				Thread.sleep(100);
			} catch (FacilityNotFound e) {
				return;
			}
		}
		fail(facilityId);
	}

	private static void assertNoNode(String facilityId) throws Exception {
		try {
			repository().getNode(facilityId);
			fail(facilityId);
		} catch (FacilityNotFound e) {
		}
	}

	/** EC2 for the cloud user's keys, outside the manager. */
	private static AmazonEC2 ec2() throws Exception {
		return AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
				new AmazonEC2Provider.CloudCredential("AKIASTANDINROOT00001", "rootSecretKey0000000000000000000000000001"), REGION);
	}

	private static RepositoryControllerLocal repository() throws Exception {
		return RepositoryControllerUtil.getLocalHome().create();
	}

	/** The instance ids, or the facility ids, of the instances. */
	private static Set<String> ids(List<CloudInstance> instances, boolean facility) {
		Set<String> ids = new HashSet<String>();
		for (CloudInstance i : instances) {
			ids.add(facility ? i.getFacilityId() : i.getInstanceId());
		}
		return ids;
	}

	/** The instances of the region with these ids. */
	private static List<CloudInstance> listed(String... ids) throws Exception {
		List<CloudInstance> listed = new ArrayList<CloudInstance>();
		for (CloudInstance i : cloud.getInstancesByRegion(REGION)) {
			if (Arrays.asList(ids).contains(i.getInstanceId())) {
				listed.add(i);
			}
		}
		return listed;
	}

	private static Set<String> templateIds() throws Exception {
		Set<String> ids = new HashSet<String>();
		for (CloudTemplate template : cloud.getAllTemplates()) {
			ids.add(template.getTemplateId());
		}
		return ids;
	}
}
