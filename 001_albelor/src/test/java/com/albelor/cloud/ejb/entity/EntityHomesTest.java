/*
 * Checks each entity bean's local home by reflection, one KINDS row at a time: it builds a data
 * object, creates the entity, looks it up through findByFilter with a matching and a non-matching
 * value, removes it and expects findByPrimaryKey to fail. deploy runs once per class, and clean
 * deletes the key rows before each test. The helpers data, set, invoke and found reach the homes
 * and data classes only by method name, so one loop covers every kind.
 */
package com.albelor.cloud.ejb.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.CloudManagerMain;
import com.albelor.cloud.bean.Filter;
import com.albelor.commons.util.ConnectionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;

import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The eight entity beans through XxxUtil.getLocalHome(), deployed as CloudManagerMain deploys
 * them, on the database of the settings (-Dalbelor.settings). The test's rows have the key
 * "test-1".
 */
public class EntityHomesTest {
	/** Each kind: util, data class, key property, filter property, table, key column. */
	private static final Object[][] KINDS = {
		{CloudTypeUtil.class, CloudTypeData.class, "id", "description", "cc_cloud_type_mst", "cloud_id"},
		{CloudUserUtil.class, CloudUserData.class, "cloudUserId", "userId", "cc_cloud_user", "cloud_user_id"},
		{CloudInstanceUtil.class, CloudInstanceData.class, "instanceId", "cloudUserId", "cc_cloud_instance", "instance_id"},
		{CloudInstanceBackupUtil.class, CloudInstanceBackupData.class, "imageId", "cloudUserId", "cc_cloud_instance_backup", "image_id"},
		{CloudStorageUtil.class, CloudStorageData.class, "storageId", "cloudUserId", "cc_cloud_storage", "storage_id"},
		{CloudStorageBackupUtil.class, CloudStorageBackupData.class, "snapshotId", "cloudUserId", "cc_cloud_storage_backup", "snapshot_id"},
		{CloudTemplateUtil.class, CloudTemplateData.class, "templateId", "cloudUserId", "cc_cloud_template", "template_id"},
		{BillingAlarmUtil.class, BillingAlarmData.class, "alarmId", null, "cc_cloud_billing_alarm", "alarm_id"},
	};

	/**
	 * Runs once before any test, so the static getLocalHome calls in the test find homes deployed
	 * the way CloudManagerMain deploys them.
	 */
	@BeforeClass
	public static void deploy() throws Exception {
		CloudManagerMain.deploy();
	}

	@Before
	public void clean() throws Exception {
		// One connection serves every table's delete, so each test's create starts with no row
		// holding the key "test-1".
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			for (Object[] kind: KINDS) {
				// Table and column names are joined into the SQL from KINDS; only the key value is
				// bound as a parameter.
				try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + kind[4] + " WHERE " + kind[5] + " = ?")) {
					stmt.setString(1, "test-1");
					stmt.executeUpdate();
				}
			}
		}
	}

	@Test
	public void eachKindIsFoundByItsFilterAndNoMoreOnceRemoved() throws Exception {
		for (Object[] kind: KINDS) {
			String what = ((Class<?>) kind[0]).getSimpleName();
			// getLocalHome is static, so it is invoked with a null target; the home comes back as
			// a plain Object and is driven through invoke.
			Object home = ((Class<?>) kind[0]).getMethod("getLocalHome").invoke(null);
			// The primary key is taken from the created local object rather than assumed to be
			// "test-1", so each later call uses the key as the home reports it.
			Object pk = ((EJBLocalObject) invoke(home, "create", data(kind))).getPrimaryKey();
			// BillingAlarm has no filter property in KINDS, so it is only created, removed and
			// checked as gone.
			if (kind[3] != null) {
				// data puts "test-owner" in the filter property, so a filter on that value must
				// return the new entity and a filter on "test-other" must not.
				assertTrue(what, found(home, new Filter((String) kind[3], "test-owner"), pk));
				assertFalse(what, found(home, new Filter((String) kind[3], "test-other"), pk));
			}

			invoke(home, "remove", pk);
			try {
				// invoke unwraps InvocationTargetException, so the home's FinderException reaches
				// this catch directly; any other outcome, including a found entity, ends in fail
				// with the kind's name.
				invoke(home, "findByPrimaryKey", pk);
				fail(what);
			} catch (FinderException e) {
			}
		}
	}

	/** A data object of the kind with its key "test-1", "test-owner" in the filter property and the values the table needs. */
	private static Object data(Object[] kind) throws Exception {
		// Every data class needs a public no-argument constructor here.
		Object data = ((Class<?>) kind[1]).getDeclaredConstructor().newInstance();
		set(data, (String) kind[2], "test-1");
		// The later properties are set on every kind, and set skips those a data class has no
		// setter for.
		if (kind[3] != null)
			set(data, (String) kind[3], "test-owner");
		set(data, "region", "region-1");
		set(data, "registStatus", (short)0);
		set(data, "restoreStatus", (short)0);
		set(data, "thresholdInfoLimit", 1.0);
		set(data, "thresholdWarnLimit", 2.0);
		set(data, "validFlg", (short)1);
		return data;
	}

	/** Sets the property if the data object has it. */
	private static void set(Object data, String property, Object value) throws Exception {
		// The setter name capitalises only the first letter, so "cloudUserId" becomes
		// "setCloudUserId". Every public method of that name is invoked with the value whatever
		// its parameter type. The boxed Short and Double values are unboxed by reflection for
		// primitive setters.
		for (Method m: data.getClass().getMethods()) {
			if (m.getName().equals("set" + Character.toUpperCase(property.charAt(0)) + property.substring(1)))
				m.invoke(data, value);
		}
	}

	private static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method m: target.getClass().getMethods()) {
			// Matches on name and parameter count only; the first such method that getMethods
			// returns is the one called.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Rethrows the home's own exception so callers and catch blocks see
					// FinderException rather than the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		// Reached when no public method has that name and argument count.
		throw new NoSuchMethodException(name);
	}

	/** Whether findByFilter with the filter finds the entity of the key. */
	private static boolean found(Object home, Filter filter, Object pk) throws Exception {
		// The Filter array is cast to Object so the varargs call passes it as one argument and
		// matches the one-parameter findByFilter.
		for (Object local: (Collection<?>) invoke(home, "findByFilter", (Object) new Filter[] {filter})) {
			// Keys are compared by their string forms, so a key object returned by the finder
			// matches the one returned by create as long as both print alike.
			if (((EJBLocalObject) local).getPrimaryKey().toString().equals(pk.toString()))
				return true;
		}
		return false;
	}
}
