/*
 * Runs ValidationUtil's method validator on the parameters of Endpoint's methods, looked up by
 * name, and checks which arguments it accepts and which it refuses with a ValidationFault on a
 * given element id. The cases change one field at a time from a valid bean, so each refusal has a
 * single cause.
 */
package com.albelor.cloud.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albelor.cloud.bean.BillingAlarm;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.validation.annotation.FilterCondition;
import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.NotNullContainer;
import com.albelor.notify.bean.NotifyRelationInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * ValidationUtil on the annotated beans, with parameters annotated as CloudEndpointImpl's: the
 * refusals of filters and billing alarms. The web-service tests run the refusals of cloud users.
 */
public class ValidationUtilTest {
	/** Parameters annotated as those of CloudEndpointImpl. */
	public static class Endpoint {
		/**
		 * By the test below, a filter whose name is outside the listed names, or a null element,
		 * is refused on "getCloudUsers.filters".
		 */
		public void getCloudUsers(@NotNullContainer @NotNull @FilterCondition(filters = {"cloudUserId", "userId"}) List<Filter> filters) {
		}
		public void addBillingAlarm(@NotNull @IntoEntity BillingAlarm alarm) {
		}
	}

	/**
	 * The argument is wrapped as the method's only parameter. A method name that matches nothing
	 * validates nothing, so refused would then fail.
	 */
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
			// Reached only when validate returns normally; the fault's message is passed as the
			// assertion message to show what was refused instead.
			fail(elementId);
		} catch (ValidationFault e) {
			assertEquals(e.getMessage(), elementId, e.getElementId());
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
		// 128 characters are accepted here; the same name with one more "a" is refused below,
		// which puts the limit at 128.
		alarm.setAlarmName(String.join("", Collections.nCopies(128, "a")));
		// An empty description passes under the "creation" group.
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
		// The baseline must pass under "creation" before each field is broken in turn.
		validate("addBillingAlarm", alarm, "creation");

		nri.setNotifyId(null);
		// The element id of a nested fault runs from the bean ("billingAlarm", not the parameter
		// name "alarm") through the list property to the field.
		refused("addBillingAlarm", alarm, "creation", "billingAlarm.notifyRelationInfos.notifyId");
		// Each broken field is restored before the next one, so only one rule fails per refusal.
		nri.setNotifyId("mail-1");
		alarm.setThresholdInfoLimit(-0.5);
		// 0.0 is accepted and -0.5 refused, so negative info limits are refused.
		refused("addBillingAlarm", alarm, "creation", "billingAlarm.thresholdInfoLimit");
		alarm.setThresholdInfoLimit(0.0);
		alarm.setAlarmName(alarm.getAlarmName() + "a");
		refused("addBillingAlarm", alarm, "creation", "billingAlarm.alarmName");
	}
}
