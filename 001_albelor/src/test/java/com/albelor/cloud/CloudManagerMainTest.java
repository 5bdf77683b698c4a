package com.albelor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.InstanceDetail;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;
import com.albelor.ws.cloud.CloudEndpoint;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The manager as started by CloudManagerMain, called over SOAP through the published WSDL.
 */
public class CloudManagerMainTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void cloudUserIsAddedThenAnInstanceIsAddedAndListed() throws Exception {
		CloudEndpoint cloud = manager.cloud(RunningManager.USER, RunningManager.PASSWORD);
		CloudUser added = cloud.addCloudUser(cloudUser("test-root"));
		assertEquals("arn:aws:iam::123456789012:root", added.getCloudResourceId());

		NodeDetail node = new NodeDetail();
		node.setFacilityId("test-node");
		node.setFacilityName("web");
		InstanceDetail detail = new InstanceDetail();
		detail.setInstanceType("t1.micro");
		detail.setKeyName("standin-key");
		CreateInstanceRequest request = new CreateInstanceRequest();
		request.setNodeDetail(node);
		request.setInstanceDetail(detail);
		request.setRegion("us-east-1");
		request.setAvailabilityZone("us-east-1a");
		request.setImageId("ami-0a1e00000000000a1");
		CloudInstance instance = cloud.addInstance(request);

		List<CloudInstance> listed = cloud.getInstancesByRegion("us-east-1");
		assertEquals(1, listed.size());
		assertEquals(instance.getInstanceId(), listed.get(0).getInstanceId());
		assertEquals("test-node", listed.get(0).getFacilityId());
	}

	@Test
	public void wrongPasswordAndMissingRoleAreRefused() throws Exception {
		try {
			manager.cloud(RunningManager.USER, "wrong").getAllCloudType();
			fail();
		} catch (InvalidUserPass e) {
		}
		try {
			manager.cloud(RunningManager.READER, RunningManager.PASSWORD).addCloudUser(cloudUser("test-other"));
			fail();
		} catch (InvalidRole e) {
		}
	}

	private static CloudUser cloudUser(String cloudUserId) {
		CloudUser user = new CloudUser();
		user.setCloudUserId(cloudUserId);
		user.setCloudUserName("root");
		user.setDescription("root of the account");
		user.setCloudUserType(CloudUserType.parent);
		user.setAccessKey("AKIASTANDINROOT00001");
		user.setSecretKey("rootSecretKey0000000000000000000000000001");
		user.setUserId(RunningManager.USER);
		return user;
	}
}
