package com.albelor.cloud.ejb.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.ManagerTestBase;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.InstanceDetail;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.cloud.bean.RestoreStatus;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import org.junit.Test;

/**
 * The session facade as a manager user: its jobs on the database of the settings and the AWS
 * stand-in.
 */
public class CloudControllerTest extends ManagerTestBase {

	@Test
	public void templateIsAddedReadChangedAndRemoved() throws Exception {
		CloudTemplate template = new CloudTemplate();
		template.setTemplateId("test-template");
		template.setTemplateName("web");
		template.setRegion(REGION);
		template.setImageId("ami-0a1e00000000000a1");
		CloudTemplate added = controller().createTemplate(template);
		assertEquals("123456789012", added.getTableData().getCloudAccountId());
		assertEquals(USER, added.getRegUser());

		template.setTemplateName("web2");
		template.setLaunchJobId("job1");
		controller().modifyTemplate(template);
		CloudTemplate found = controller().findTemplate("test-template");
		assertEquals("web2", found.getTemplateName());
		assertEquals("job1", found.getLaunchJobId());
		assertEquals(1, controller().findAllTemplates().length);

		controller().removeTemplate("test-template");
		assertEquals(0, controller().findAllTemplates().length);
		try {
			controller().findTemplate("test-template");
			fail();
		} catch (CloudManagerFault e) {
		}
	}

	@Test
	public void cloudUserIsAddedWithTheIamIdentityOfItsKeys() throws Exception {
		CloudUser user = new CloudUser();
		user.setCloudUserId("test-cloud-user-alice");
		user.setAccessKey("AKIASTANDINALICE0001");
		user.setSecretKey("aliceSecretKey000000000000000000000000001");
		user.setCloudUserType(CloudUserType.child);
		user.setUserId("test-alice");
		assertEquals("arn:aws:iam::123456789012:user/alice", controller().createCloudUser(user).getCloudResourceId());
		controller().removeCloudUser("test-cloud-user-alice");
	}

	@Test
	public void instanceVolumeAndBackupAreCreatedChangedAndRemoved() throws Exception {
		CreateInstanceRequest request = new CreateInstanceRequest();
		request.setRegion(REGION);
		request.setAvailabilityZone("us-east-1a");
		request.setImageId("ami-0a1e00000000000a1");
		request.setNodeDetail(new NodeDetail());
		request.getNodeDetail().setFacilityId("test-node");
		request.getNodeDetail().setFacilityName("test node");
		request.getNodeDetail().setNodeName("test-node");
		request.setInstanceDetail(new InstanceDetail());
		request.getInstanceDetail().setKeyName("standin-key");
		CloudInstance instance = controller().createInstance(request);
		String id = instance.getInstanceId();
		assertEquals("test-node", instance.getFacilityId());
		NodeInfo node = RepositoryControllerUtil.getLocalHome().create().getNode("test-node");
		assertEquals(id, node.getCloudResourceId());
		assertEquals("us-east-1a", RepositoryControllerUtil.getLocalHome().create()
				.getExecTargetFacilityTree("test-node", null).getParent().getData().getFacilityId());

		assertEquals(InstanceStateKind.running, find(id).getState());
		StopInstanceRequest stop = new StopInstanceRequest();
		stop.setRegion(REGION);
		stop.setInstanceId(id);
		InstanceStateChange change = controller().stopInstance(stop);
		assertEquals(InstanceStateKind.running, change.getPreviousState());
		assertEquals(InstanceStateKind.stopped, find(id).getState());
		StartInstanceRequest start = new StartInstanceRequest();
		start.setRegion(REGION);
		start.setInstanceId(id);
		change = controller().startInstance(start);
		assertEquals(InstanceStateKind.stopped, change.getPreviousState());
		assertEquals(InstanceStateKind.running, find(id).getState());

		CreateStorageRequest volumeRequest = new CreateStorageRequest();
		volumeRequest.setRegion(REGION);
		volumeRequest.setAvailabilityZone("us-east-1a");
		volumeRequest.setStorageSize(1);
		volumeRequest.setStorageName("test-volume");
		String volumeId = controller().createStorage(volumeRequest).getStorageId();
		controller().attachStorage(REGION, id, volumeId, "/dev/sdf");
		CloudStorage volume = controller().findStorage(REGION, volumeId);
		assertEquals("test-node", volume.getFacilityId());
		assertEquals("test-volume", volume.getStorageName());
		assertTrue(hasDisk(volumeId));
		controller().detachStorage(REGION, id, volumeId);
		assertNull(controller().findStorage(REGION, volumeId).getFacilityId());
		assertFalse(hasDisk(volumeId));
		controller().removeStorage(REGION, volumeId);
		assertNull(controller().findStorage(REGION, volumeId));

		CreateInstanceBackupRequest backupRequest = new CreateInstanceBackupRequest();
		backupRequest.setRegion(REGION);
		backupRequest.setInstanceId(id);
		backupRequest.setImageName("test-image");
		backupRequest.setNoReboot(true);
		backupRequest.setWithEBSVolume(false);
		CloudInstanceBackup backup = controller().createInstanceBackup(backupRequest);
		assertEquals("test-cloud-user", backup.getCloudUserId());
		assertEquals("test-node", backup.getFacilityId());
		assertEquals(RestoreStatus.available.number(), controller().findInstanceBackup(REGION, backup.getImageId()).getRestoreStatus().shortValue());
		controller().removeInstanceBackup(REGION, backup.getImageId());
		assertEquals(0, controller().findInstanceBackupsByRegion(REGION).length);

		controller().removeInstance(REGION, id);
		assertNull(find(id));
		assertNull(controller().findInstance(REGION, id));
	}

	/** Whether the node test-node has the disk of the volume. */
	private static boolean hasDisk(String volumeId) throws Exception {
		for (NodeDiskInfo disk : RepositoryControllerUtil.getLocalHome().create().getNode("test-node").getNodeDiskInfo()) {
			if (disk.getDeviceDescription().equals("storageId=" + volumeId))
				return true;
		}
		return false;
	}

	/** The instance as the region's list shows it, or null. */
	private static CloudInstance find(String instanceId) throws Exception {
		for (CloudInstance instance : controller().findInstancesByRegion(REGION)) {
			if (instance.getInstanceId().equals(instanceId))
				return instance;
		}
		return null;
	}
}
