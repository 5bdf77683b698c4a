/*
 * Exercises the cloud-instance and billing-alarm DAOs against the database of the settings. Each
 * test starts by deleting rows left by earlier runs and setting the caller that the persistence
 * manager records. The tests then insert rows and check lookup by key, listing and filtering. They
 * also check the EJB exceptions for a duplicate key and for a missing row on remove, find, load
 * and store, and that an alarm with null numeric fields is written.
 */
package com.albelor.cloud.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.BillingAlarmBMP;
import com.albelor.cloud.ejb.entity.BillingAlarmData;
import com.albelor.cloud.ejb.entity.CloudInstanceBMP;
import com.albelor.cloud.ejb.entity.CloudInstanceData;
import com.albelor.cloud.ejb.entity.CloudInstancePK;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.commons.util.ConnectionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.junit.Before;
import org.junit.Test;

/**
 * Rows of cc_cloud_instance through the DAO and PersistenceManagerImpl on the database of the
 * settings (-Dalbelor.settings): filters, and the faults of a duplicate or missing row. Test rows
 * have ids starting with "test-".
 */
public class PersistenceTest {
	/**
	 * JUnit makes a new test object for each test method, so each test gets its own DAO.
	 */
	private final CloudInstanceDAO instances = new CloudInstanceDAOImpl();

	@Before
	public void clean() throws Exception {
		// Only instance ids starting with "test-" match, so rows that are not test rows stay.
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM cc_cloud_instance WHERE instance_id LIKE ?")) {
			stmt.setString(1, "test-%");
			stmt.executeUpdate();
		}
		// Deletes just the one alarm that nullNumbersAreWritten creates, in case an earlier run
		// left it behind.
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM cc_cloud_billing_alarm WHERE alarm_id = ?")) {
			stmt.setString(1, "test-null-numbers");
			stmt.executeUpdate();
		}
		callAs("tester");
	}

	/** The persistence manager writes this caller into reg_user and update_user. */
	static void callAs(final String user) {
		// Whatever method the persistence manager calls on this context, the proxy returns a
		// Principal named user.
		PersistenceUtil.getPersistenceManager().setContext((EntityContext) Proxy.newProxyInstance(
				EntityContext.class.getClassLoader(), new Class<?>[] {EntityContext.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				return new Principal() {
					@Override
					public String getName() {
						return user;
					}
				};
			}
		}));
	}

	@Test
	public void instancesAreFoundByKeyAllAndFilter() throws Exception {
		// The facility ids node1, node10 and "node." check that the facilityId filter matches the
		// whole value. Filtering for node1 must not also return node10, and the dot must not match
		// any character such as the 1 of node1.
		CloudInstancePK one = insertInstance("test-i1", "node1", null);
		CloudInstancePK ten = insertInstance("test-i10", "node10", "t1");
		CloudInstancePK dot = insertInstance("test-i2", "node.", null);

		assertEquals(one, instances.findByPrimaryKey(one));
		assertEquals(true, new HashSet<Object>(instances.findAll()).containsAll(Arrays.asList(one, ten, dot)));
		assertEquals(Arrays.asList(one), instances.findByFilter(new Filter[] {new Filter("facilityId", "node1")}));
		assertEquals(Arrays.asList(dot), instances.findByFilter(new Filter[] {new Filter("facilityId", "node.")}));
		// A null filter value is expected to select rows whose templateId is null, here only
		// test-i2 once the facility filter is added.
		assertEquals(Arrays.asList(dot), instances.findByFilter(new Filter[] {
				new Filter("templateId", (String)null), new Filter("facilityId", "node.")}));
		// The unknown field adds no condition, so only templateId t1 decides and just test-i10
		// comes back.
		assertEquals(Arrays.asList(ten), instances.findByFilter(new Filter[] {
				new Filter("templateId", "t1"), new Filter("unknown", "x")}));
	}

	@Test
	public void duplicateKeyAndMissingRowAreReported() throws Exception {
		CloudInstancePK pk = insertInstance("test-i1", "node1", null);
		try {
			insertInstance("test-i1", "node2", null);
			fail();
		} catch (DuplicateKeyException e) {
		}
		// After this remove the row is gone, so the second remove, the find and the load of the
		// same key each report the missing row.
		instances.remove(pk);
		try {
			instances.remove(pk);
			fail();
		} catch (RemoveException e) {
		}
		try {
			instances.findByPrimaryKey(pk);
			fail();
		} catch (FinderException e) {
		}
		CloudInstanceBMP bean = new CloudInstanceBMP();
		try {
			instances.load(pk, bean);
			fail();
		} catch (EJBException e) {
		}
		// The detail carries the removed key, so storing it is expected to raise EJBException.
		bean.setDetail(new CloudInstanceData(pk.instanceId, null, null, null, pk.region, null, null, null,
				(short)0, null, null, null, null, null));
		try {
			instances.store(bean);
			fail();
		} catch (EJBException e) {
		}
	}

	@Test
	public void nullNumbersAreWritten() throws Exception {
		BillingAlarmBMP alarm = new BillingAlarmBMP();
		BillingAlarmData data = new BillingAlarmData();
		data.setAlarmId("test-null-numbers");
		alarm.setDetail(data);
		BillingAlarmDAO alarms = new BillingAlarmDAOImpl();
		// Only the alarm id is set, so create and store have to write nulls for the numeric
		// fields. The remove afterwards clears the row again.
		alarms.create(alarm);
		alarms.store(alarm);
		alarms.remove(alarm.getDetail().getPrimaryKey());
	}

	/**
	 * Every test instance uses region-1, so the id alone tells keys apart, and a second insert
	 * with the same id raises DuplicateKeyException.
	 */
	private CloudInstancePK insertInstance(String id, String facilityId, String templateId) throws Exception {
		CloudInstanceBMP bean = new CloudInstanceBMP();
		bean.setDetail(new CloudInstanceData(id, "name", null, facilityId, "region-1", null, "AWS", null,
				(short)0, templateId, null, null, null, null));
		return instances.create(bean);
	}
}
