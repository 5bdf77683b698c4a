package com.albelor.cloud.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albelor.cloud.bean.BillingAlarm;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.CloudUserBMP;
import com.albelor.cloud.ejb.entity.CloudUserLocal;
import com.albelor.cloud.ejb.entity.CloudUserLocalHome;
import com.albelor.cloud.ejb.entity.CloudUserUtil;
import com.albelor.cloud.validation.annotation.FilterCondition;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.NotNullContainer;
import com.albelor.commons.util.ConnectionManager;
import com.albelor.container.Container;
import com.albelor.notify.bean.NotifyRelationInfo;
import com.albelor.stubs.aws.AwsStandIn;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ValidationUtil on the annotated beans, with parameters annotated as CloudEndpointImpl's, and
 * CloudUser's validator against the AWS stand-in (started on the port of aws_iam_endpoint) and
 * the database of the settings (-Dalbelor.settings). Test rows have ids starting with "test-".
 */
public class ValidationUtilTest {
	private static final String ROOT = "AKIASTANDINROOT00001", ROOT_SECRET = "rootSecretKey0000000000000000000000000001";
	private static final String ALICE = "AKIASTANDINALICE0001", ALICE_SECRET = "aliceSecretKey000000000000000000000000001";
	private static AwsStandIn aws;

	/** Parameters annotated as those of CloudEndpointImpl. */
	public static class Endpoint {
		public void getCloudUser(@Identity(elementId="cloudUser.cloudUserId") String cloudUserId) {
		}
		public void getCloudUsers(@NotNullContainer @NotNull @FilterCondition(filters = {"cloudUserId", "userId"}) List<Filter> filters) {
		}
		public void addCloudUser(@NotNull @IntoEntity CloudUser cu) {
		}
		public void addBillingAlarm(@NotNull @IntoEntity BillingAlarm alarm) {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		aws = new AwsStandIn(new URI(CloudPropertyConstants.aws_iam_endpoint.value()).getPort(), new File("../stubs/aws/standin.properties"));
		aws.start();
		Container.start();
		Container.deployEntity(CloudUserLocalHome.class, CloudUserLocal.class, CloudUserBMP.class);
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		aws.stop();
		clean();
	}

	private static void clean() throws Exception {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM cc_cloud_user WHERE cloud_user_id LIKE ?")) {
			stmt.setString(1, "test-%");
			stmt.executeUpdate();
		}
	}

	private static void validate(String method, Object arg, String group) throws ValidationFault {
		for (Method m: Endpoint.class.getMethods()) {
			if (m.getName().equals(method))
				ValidationUtil.getMethodValidator().validate(m, new Object[] {arg}, group);
		}
	}

	/** Asserts that validate refuses arg with a fault on elementId. */
	private static void refused(String method, Object arg, String group, String elementId) {
		try {
			validate(method, arg, group);
			fail(elementId);
		} catch (ValidationFault e) {
			assertEquals(e.getMessage(), elementId, e.getElementId());
		}
	}

	private static CloudUser user(String id, CloudUserType type, String accessKey, String secretKey, String parentId) {
		CloudUser cu = new CloudUser();
		cu.setCloudUserId(id);
		cu.setCloudUserName(id);
		cu.setDescription("");
		cu.setUserId("alice");
		cu.setCloudUserType(type);
		cu.setAccessKey(accessKey);
		cu.setSecretKey(secretKey);
		cu.setParentCloudUserId(parentId);
		return cu;
	}

	@Test
	public void cloudUserFieldsAreCheckedInTheirGroups() throws Exception {
		CloudUser cu = user("test-1", CloudUserType.parent, ROOT, ROOT_SECRET, null);
		cu.setCloudUserName(null);
		refused("addCloudUser", cu, "creation", "cloudUser.cloudUserName");
		validate("addCloudUser", cu, null);
		cu.setDescription(null);
		refused("addCloudUser", cu, null, "cloudUser.description");
		refused("addCloudUser", null, null, "addCloudUser.cu");

		for (String id: new String[] {null, "", "test 1", "test-" + String.join("", Collections.nCopies(60, "x"))})
			refused("getCloudUser", id, null, "cloudUser.cloudUserId");
		validate("getCloudUser", "test-1_a.B", null);
	}

	@Test
	public void cloudUserValidatorChecksTheKeysWithIamAndTheParent() throws Exception {
		validate("addCloudUser", user("test-1", CloudUserType.parent, ROOT, ROOT_SECRET, null), "creation");
		try {
			validate("addCloudUser", user("test-1", CloudUserType.parent, ALICE, ALICE_SECRET, null), "creation");
			fail();
		} catch (ValidationFault e) {
			assertEquals(ValidationMessages.getString("validation.cloud_user.message5"), e.getMessage());
			assertEquals("cloudUser.parentCloudUserId", e.getElementId());
			assertEquals(CloudUser.CloudUserValidator.class.getName(), e.getValidationId());
		}

		CloudUserLocalHome home = CloudUserUtil.getLocalHome();
		CloudUser parent = user("test-parent", CloudUserType.parent, ROOT, ROOT_SECRET, null);
		parent.setCloudResourceId("arn:aws:iam::123456789012:root");
		home.create(parent.getTableData());
		CloudUser other = user("test-other", CloudUserType.parent, ROOT, ROOT_SECRET, null);
		other.setCloudResourceId("arn:aws:iam::210987654321:root");
		home.create(other.getTableData());

		validate("addCloudUser", user("test-child", CloudUserType.child, ALICE, ALICE_SECRET, "test-parent"), "creation");
		try {
			validate("addCloudUser", user("test-child", CloudUserType.child, ALICE, ALICE_SECRET, "test-other"), "creation");
			fail();
		} catch (ValidationFault e) {
			assertEquals(ValidationMessages.getString("validation.cloud_user.message6"), e.getMessage());
			assertEquals("cloudUser.parentCloudUserId", e.getElementId());
		}
	}

	@Test
	public void filtersAreRefusedOutsideTheirList() throws Exception {
		validate("getCloudUsers", Arrays.asList(new Filter("userId", "alice")), null);
		refused("getCloudUsers", Arrays.asList(new Filter("secretKey", "x")), null, "getCloudUsers.filters");
		refused("getCloudUsers", Arrays.asList((Filter) null), null, "getCloudUsers.filters");
	}

	@Test
	public void billingAlarmLimitsAndNotifyRelations() throws Exception {
		BillingAlarm alarm = new BillingAlarm();
		alarm.setAlarmId("test-alarm");
		alarm.setAlarmName(String.join("", Collections.nCopies(128, "a")));
		alarm.setDescription("");
		alarm.setTarget("AmazonEC2");
		alarm.setThresholdInfoLimit(0.0);
		alarm.setThresholdWarnLimit(1.0);
		alarm.setNotifyGroupId("BILLING-test-alarm");
		alarm.setValidFlg(true);
		NotifyRelationInfo nri = new NotifyRelationInfo();
		nri.setNotifyGroupId("BILLING-test-alarm");
		nri.setNotifyId("mail-1");
		alarm.getNotifyRelationInfos().add(nri);
		validate("addBillingAlarm", alarm, "creation");

		nri.setNotifyId(null);
		refused("addBillingAlarm", alarm, "creation", "billingAlarm.notifyRelationInfos.notifyId");
		nri.setNotifyId("mail-1");
		alarm.setThresholdInfoLimit(-0.5);
		refused("addBillingAlarm", alarm, "creation", "billingAlarm.thresholdInfoLimit");
		alarm.setThresholdInfoLimit(0.0);
		alarm.setAlarmName(alarm.getAlarmName() + "a");
		refused("addBillingAlarm", alarm, "creation", "billingAlarm.alarmName");
	}
}
