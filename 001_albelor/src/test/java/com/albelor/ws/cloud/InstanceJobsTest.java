/*
 * Drives the cloud web service of a manager that is started once for the class through instance,
 * template and instance backup operations. Each result is checked three ways: against the
 * endpoint's own answers, against the node repository read through local session lookups, and
 * against EC2 queried directly through RunningManager.ec2(). The static cloud endpoint is set in
 * addCloudUser before any test runs. The helpers create, node, template, start and stop build the
 * requests the tests send. Tests pick distinct facility and template ids, and listed() and
 * templateIds() filter by id, so one test's leftovers do not disturb another test's asserts.
 */
package com.albelor.ws.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.RunningManager;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudTemplate;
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
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.fault.FacilityNotFound;
import com.albelor.jobmanagement.bean.JobParameterInfo;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.ejb.session.JobControllerUtil;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
	/**
	 * One manager serves every test of the class, so what one test leaves behind is seen by the
	 * others. instanceBackupsAreAddedListedRestoredAndRemoved counts every backup of the region,
	 * so it holds only while no other test here makes instance backups.
	 */
	@ClassRule
	public static final RunningManager manager = new RunningManager("autoregist_instance=off", "autoupdate_interval=0 0 0 1 1 ?",
			"agent_connection_interval=100", "templatejob_endcheck_interval=100", "jobunits_file=../stubs/platform/jobunits.properties");

	/**
	 * Every request helper and every getInstance call uses this region, so all the instances the
	 * tests make are listed by getInstancesByRegion(REGION).
	 */
	private static final String REGION = "us-east-1";
	/**
	 * The tests expect an instance of this image to give an empty Windows password and a root disk
	 * entry /dev/sda1.
	 */
	private static final String LINUX = "ami-0a1e00000000000a1";
	/**
	 * The tests expect an instance of this image to give password data that decodes to 16 bytes.
	 */
	private static final String WINDOWS = "ami-0a1e00000000000a2";
	/**
	 * Set once in addCloudUser and shared by every test and helper; listed() and templateIds()
	 * read through it too.
	 */
	private static CloudEndpoint cloud;

	@BeforeClass
	public static void addCloudUser() throws Exception {
		// The endpoint returned here acts as the cloud user that this call adds to the manager.
		cloud = manager.addCloudUser();
	}

	@Test
	public void instanceIsAddedStoppedStartedAndRemoved() throws Exception {
		// create sets the node's facility id and zone, the key name and this region, and the call
		// returns only after the node exists, since the next line reads it.
		CloudInstance added = cloud.addInstance(create("test-web", "us-east-1a", LINUX));
		NodeInfo node = repository().getNode("test-web");
		// The repository node carries the instance id as its cloud resource id, which links the
		// node to the EC2 instance.
		assertEquals(added.getInstanceId(), node.getCloudResourceId());
		// The zone is the parent of the node in the execution-target facility tree, so the node is
		// filed under us-east-1a.
		assertEquals("us-east-1a", repository().getExecTargetFacilityTree("test-web", Locale.getDefault())
				.getParent().getData().getFacilityId());
		// The root device is the node's first disk entry; StorageJobsTest's disks() leaves this
		// same device name out for that reason.
		assertEquals("/dev/sda1", node.getNodeDiskInfo().get(0).getDeviceName());
		CloudInstance got = cloud.getInstance(REGION, added.getInstanceId());
		assertEquals(InstanceRegistStateType.registered, got.getRegistState());
		assertEquals(InstanceStateKind.running, got.getState());
		// listed keeps only entries of the region list whose id matches, so exactly one entry
		// means the instance is known once.
		assertEquals(1, listed(added.getInstanceId()).size());

		// A null job id turns the run flag off in stop(), so no job runs and the state changes
		// from running to stopped straight away.
		assertEquals(InstanceStateKind.running, cloud.stopInstance(stop(added.getInstanceId(), null, null)).getPreviousState());
		assertEquals(InstanceStateKind.stopped, cloud.getInstance(REGION, added.getInstanceId()).getState());
		// The start reports the stopped state it left, which confirms the stop took effect before
		// the start.
		assertEquals(InstanceStateKind.stopped, cloud.startInstance(start(added.getInstanceId(), null, null)).getPreviousState());
		// password data only for a Windows instance (templateJobsRunOnLaunchStopAndStart)
		assertEquals("", cloud.getWindowsPassword(REGION, added.getInstanceId()));

		// Removal drops the instance from the region list at once, but the node is checked only by
		// polling in awaitNoNode.
		cloud.removeInstance(REGION, added.getInstanceId());
		assertEquals(0, listed(added.getInstanceId()).size());
		awaitNoNode("test-web");
	}

	@Test
	public void refusedLaunchesAndEmptyFieldsLeaveNothingBehind() throws Exception {
		CloudInstance kept = cloud.addInstance(create("test-kept", "us-east-1a", LINUX));
		// The first request uses an image id the launch is expected to refuse. The second reuses
		// the facility id test-kept, in another zone. Each must throw CloudManagerFault.
		for (CreateInstanceRequest refused : Arrays.asList(create("test-refused", "us-east-1a", "ami-0a1e0000000000bad"),
				create("test-kept", "us-east-1b", LINUX))) {
			try {
				cloud.addInstance(refused);
				fail();
			} catch (CloudManagerFault e) {
			}
		}
		// The refused image leaves no node behind.
		assertNoNode("test-refused");
		// The duplicate facility id did not overwrite the kept node's link to its instance.
		assertEquals(kept.getInstanceId(), repository().getNode("test-kept").getCloudResourceId());
		// node() names each facility "id node", and the test expects that name as the EC2 Name
		// tag. So two instances carry it: the kept one, and one from the duplicate request that
		// EC2 still returns.
		List<Reservation> named = RunningManager.ec2().describeInstances(new DescribeInstancesRequest().withFilters(
				new Filter("tag:Name", Arrays.asList("test-kept node")))).getReservations();
		assertEquals(2, named.size());
		for (Reservation r : named) {
			String id = r.getInstances().get(0).getInstanceId();
			// Exactly the instance that is not the kept one is terminated.
			assertEquals(!id.equals(kept.getInstanceId()), "terminated".equals(r.getInstances().get(0).getState().getName()));
			// Only the kept instance appears in the endpoint's region list; the terminated one
			// does not.
			assertEquals(id.equals(kept.getInstanceId()), listed(id).size() == 1);
		}
		try {
			// An instance id unknown to EC2 makes the password call throw rather than return an
			// empty string.
			cloud.getWindowsPassword(REGION, "i-0a1e000000000bad");
			fail();
		} catch (CloudManagerFault e) {
		}

		try {
			// A null image id is caught before any launch, and the message names the missing
			// request field.
			cloud.addInstance(create("test-empty", "us-east-1a", null));
			fail();
		} catch (ValidationFault e) {
			assertEquals("createInstanceRequest.imageId is required.", e.getMessage());
		}
		assertNoNode("test-empty");
	}

	@Test
	public void instanceOfEc2IsListedRegisteredAndUnregistered() throws Exception {
		// The launch goes straight to EC2, bypassing the manager; with autoregist_instance off,
		// the listing shows the instance but gives it no node.
		String id = RunningManager.ec2().runInstances(new RunInstancesRequest(LINUX, 1, 1)).getReservation().getInstances().get(0).getInstanceId();
		CloudInstance found = listed(id).get(0);
		assertEquals(InstanceRegistStateType.unregistered, found.getRegistState());
		assertNull(found.getFacilityId());
		RegistNodeRequest regist = new RegistNodeRequest();
		regist.setRegion(REGION);
		regist.setInstanceId(id);
		regist.setNodeDetail(node("test-found"));
		// registNode links the existing instance to a new node with the given facility id and
		// returns the facility id.
		assertEquals("test-found", cloud.registNode(regist).getFacilityId());
		assertEquals(id, repository().getNode("test-found").getCloudResourceId());

		// The termination happens outside the manager. The listing still shows the instance, but
		// with registration state deleted, as long as a node refers to it.
		RunningManager.ec2().terminateInstances(new TerminateInstancesRequest().withInstanceIds(id));
		assertEquals(InstanceRegistStateType.deleted, listed(id).get(0).getRegistState());
		// Unregistering keeps the node but clears its cloud resource id. After that the deleted
		// instance is no longer listed.
		cloud.unregistNode(REGION, id);
		assertNull(repository().getNode("test-found").getCloudResourceId());
		assertEquals(0, listed(id).size());
	}

	@Test
	public void templateIsAddedModifiedListedAndRemoved() throws Exception {
		// The template first holds the Windows image; the modification replaces both the image and
		// the name.
		cloud.addTemplate(template("test-t1", WINDOWS));
		CloudTemplate modified = template("test-t1", LINUX);
		modified.setTemplateName("modified");
		cloud.modifyTemplate(modified);
		CloudTemplate got = cloud.getTemplate("test-t1");
		// The registering and the updating user are both the manager user that the endpoint
		// authenticates as.
		assertEquals(Arrays.asList("modified", LINUX, RunningManager.USER, RunningManager.USER),
				Arrays.asList(got.getTemplateName(), got.getImageId(), got.getRegUser(), got.getUpdateUser()));
		assertTrue(templateIds().contains("test-t1"));
		cloud.removeTemplate("test-t1");
		assertFalse(templateIds().contains("test-t1"));
	}

	@Test
	public void templateJobsRunOnLaunchStopAndStart() throws Exception {
		CloudTemplate template = template("test-t3", WINDOWS);
		// The launch job id makes the template run that job when an instance is made from it.
		template.setLaunchJobId("launch");
		cloud.addTemplate(template);

		CreateInstanceByTemplateRequest request = new CreateInstanceByTemplateRequest();
		request.setTemplateId("test-t3");
		request.setNodeDetail(node("test-app"));
		request.setInstanceDetail(new InstanceDetail());
		// The argument is tied to job id launch; awaitParam then expects parameter aws_launch to
		// hold it.
		request.setArguments(arguments("launch", "test-app"));
		CloudInstance instance = cloud.addInstanceByTemplate(request);
		assertEquals("test-t3", instance.getTemplateId());
		awaitParam("aws_launch", "test-app");
		// The Windows image's password data is Base64 that decodes to 16 bytes.
		assertEquals(16, Base64.getDecoder().decode(cloud.getWindowsPassword(REGION, instance.getInstanceId())).length);

		// With a job to run, the stop call still reports running as the current state; the stopped
		// state follows later, so the loop below polls up to 50 times at 100 ms.
		assertEquals(InstanceStateKind.running, cloud.stopInstance(stop(instance.getInstanceId(), "stop", "test-app")).getCurrentState());
		awaitParam("aws_stop", "test-app");
		for (int i = 0; i < 50 && cloud.getInstance(REGION, instance.getInstanceId()).getState() != InstanceStateKind.stopped; i++) {
			Thread.sleep(100);
		}
		assertEquals(InstanceStateKind.stopped, cloud.getInstance(REGION, instance.getInstanceId()).getState());

		// The start with job start must set parameter aws_start, as the stop with job stop set
		// aws_stop.
		assertEquals(InstanceStateKind.stopped, cloud.startInstance(start(instance.getInstanceId(), "start", "test-app")).getPreviousState());
		awaitParam("aws_start", "test-app");
		cloud.removeTemplate("test-t3");
	}

	@Test
	public void instanceBackupsAreAddedListedRestoredAndRemoved() throws Exception {
		// The source sits in us-east-1b; every backup made from it must record that zone.
		CloudInstance source = cloud.addInstance(create("test-db", "us-east-1b", LINUX));
		CloudInstanceBackup[] backups = new CloudInstanceBackup[2];
		for (int n = 0; n < 2; n++) {
			CreateInstanceBackupRequest request = new CreateInstanceBackupRequest();
			request.setRegion(REGION);
			request.setInstanceId(source.getInstanceId());
			request.setImageName("test-backup" + n);
			request.setNoReboot(true);
			// Only the first backup includes its EBS volume, so the two backups cover both
			// settings.
			request.setWithEBSVolume(n == 0);
			backups[n] = cloud.addInstanceBackup(request);
			CloudInstanceBackup got = cloud.getInstanceBackup(REGION, backups[n].getImageId());
			assertEquals("test-backup" + n, got.getImageName());
			assertEquals("test-db", got.getFacilityId());
			assertEquals(RunningManager.CLOUD_USER, got.getCloudUserId());
			// The key name is the one create() puts in every instance request.
			assertEquals("standin-key", got.getKeyName());
			assertEquals("us-east-1b", got.getAvailabilityZone());
		}
		// This counts every backup in the region, not only those made here.
		assertEquals(2, cloud.getInstanceBackupsByRegion(REGION).size());

		RestoreInstanceRequest replacing = new RestoreInstanceRequest();
		replacing.setRegion(REGION);
		// A restore without node detail takes over the source's node: test-db now points at the
		// restored instance, and the source loses its facility id.
		replacing.setImageId(backups[0].getImageId());
		CloudInstance restored = cloud.restoreInstance(replacing);
		assertEquals("test-db", restored.getFacilityId());
		assertEquals(restored.getInstanceId(), repository().getNode("test-db").getCloudResourceId());
		assertNull(cloud.getInstance(REGION, source.getInstanceId()).getFacilityId());
		RestoreInstanceRequest beside = new RestoreInstanceRequest();
		beside.setRegion(REGION);
		beside.setImageId(backups[1].getImageId());
		// With node detail, the restore makes a new node beside the first instead of replacing it;
		// the restored instance reports the backup's image id.
		beside.setNodeDetail(node("test-db2"));
		restored = cloud.restoreInstance(beside);
		assertEquals(restored.getInstanceId(), repository().getNode("test-db2").getCloudResourceId());
		assertEquals(backups[1].getImageId(), restored.getImageId());

		for (CloudInstanceBackup backup : backups) {
			// After removal, a lookup of the image id must throw CloudManagerFault, not return an
			// empty backup.
			cloud.removeInstanceBackup(REGION, backup.getImageId());
			try {
				cloud.getInstanceBackup(REGION, backup.getImageId());
				fail();
			} catch (CloudManagerFault e) {
			}
		}
		assertEquals(0, cloud.getInstanceBackupsByRegion(REGION).size());
		// Removing the backups also deleted the account's own EBS snapshots, including the one
		// from the backup made with its volume.
		assertEquals(0, RunningManager.ec2().describeSnapshots(new DescribeSnapshotsRequest().withOwnerIds("self")).getSnapshots().size());
	}

	/**
	 * The key name is always set, and the instance detail carries nothing else. A null image id is
	 * passed through unchanged, which the empty-field check relies on.
	 */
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

	/**
	 * The facility name is the id plus " node", which the Name tag filter in
	 * refusedLaunchesAndEmptyFieldsLeaveNothingBehind relies on.
	 */
	private static NodeDetail node(String facilityId) {
		NodeDetail node = new NodeDetail();
		node.setFacilityId(facilityId);
		node.setFacilityName(facilityId + " node");
		return node;
	}

	/**
	 * The name starts equal to the id; templateIsAddedModifiedListedAndRemoved overwrites it to
	 * check that modify takes effect.
	 */
	private static CloudTemplate template(String templateId, String imageId) {
		CloudTemplate template = new CloudTemplate();
		template.setTemplateId(templateId);
		template.setTemplateName(templateId);
		template.setRegion(REGION);
		template.setImageId(imageId);
		return template;
	}

	/**
	 * Always a one-entry list, even for a null job id; start and stop pass it along and use the
	 * run flag to decide whether a job runs.
	 */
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
		// The run flag comes only from whether a job id was given, so start(id, null, null) starts
		// the instance without a job.
		request.setRunJobFlg(jobId != null);
		request.setJobId(jobId);
		request.setArguments(arguments(jobId, arg));
		return request;
	}

	/**
	 * Stops the instance and, given a job id, runs that job with the argument in the same way as
	 * start.
	 */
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
		// The loop stops as soon as the value is seen; otherwise it runs 50 tries with a 100 ms
		// sleep before each read.
		for (int i = 0; i < 50 && !value.equals(found); i++) {
			Thread.sleep(100);
			// A fresh session reads the whole job tree on every try; the job unit is taken as the
			// first child of the first child of the root.
			JobTreeItem jobunit = JobControllerUtil.getLocalHome().create().getJobTree(true, Locale.getDefault()).getChildren().get(0).getChildren().get(0);
			for (JobParameterInfo param : jobunit.getData().getParam()) {
				if (param.getParamId().equals(paramId)) {
					// When several parameters share the id, the last one read wins; the assert
					// below reports the last value found, or null if none was found.
					found = param.getValue();
				}
			}
		}
		assertEquals(value, found);
	}

	/** Waits up to 5 s for the node (deleted on a thread of its own) to go. */
	private static void awaitNoNode(String facilityId) throws Exception {
		// Each try sleeps only while the node still exists. After 50 tries the test fails with the
		// facility id as its message.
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

	/**
	 * Checks once without waiting, for cases where the node must never have been made.
	 */
	private static void assertNoNode(String facilityId) throws Exception {
		try {
			repository().getNode(facilityId);
			fail(facilityId);
		} catch (FacilityNotFound e) {
		}
	}

	/**
	 * Makes a new local session on each call rather than holding one.
	 */
	private static RepositoryControllerLocal repository() throws Exception {
		return RepositoryControllerUtil.getLocalHome().create();
	}

	/** The instances of the region with these ids. */
	private static List<CloudInstance> listed(String... ids) throws Exception {
		// Filters the region's full list by the given ids, keeping the order of the region list;
		// entries whose id is not given are dropped.
		List<CloudInstance> listed = new ArrayList<CloudInstance>();
		for (CloudInstance i : cloud.getInstancesByRegion(REGION)) {
			if (Arrays.asList(ids).contains(i.getInstanceId())) {
				listed.add(i);
			}
		}
		return listed;
	}

	/**
	 * A set of the ids of every template, so tests can check membership whatever other templates
	 * exist.
	 */
	private static Set<String> templateIds() throws Exception {
		Set<String> ids = new HashSet<String>();
		for (CloudTemplate template : cloud.getAllTemplates()) {
			ids.add(template.getTemplateId());
		}
		return ids;
	}
}
