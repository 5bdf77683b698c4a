package com.albelor.cloud.ejb.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.bean.Filter;
import com.albelor.commons.util.ConnectionManager;
import com.albelor.container.Container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The eight entity beans through XxxUtil.getLocalHome() on the container stand-in and the database
 * of the settings (-Dalbelor.settings), called from a test-only session bean as a user. Test rows
 * have ids starting with "test-".
 */
public class EntityHomesTest {
	/** Each kind: util, data class, key property, filter property, changed property, table, key column. */
	private static final Object[][] KINDS = {
		{CloudTypeUtil.class, CloudTypeData.class, "id", "description", "name", "cc_cloud_type_mst", "cloud_id"},
		{CloudUserUtil.class, CloudUserData.class, "cloudUserId", "userId", "description", "cc_cloud_user", "cloud_user_id"},
		{CloudInstanceUtil.class, CloudInstanceData.class, "instanceId", "cloudUserId", "instanceName", "cc_cloud_instance", "instance_id"},
		{CloudInstanceBackupUtil.class, CloudInstanceBackupData.class, "imageId", "cloudUserId", "description", "cc_cloud_instance_backup", "image_id"},
		{CloudStorageUtil.class, CloudStorageData.class, "storageId", "cloudUserId", "storageName", "cc_cloud_storage", "storage_id"},
		{CloudStorageBackupUtil.class, CloudStorageBackupData.class, "snapshotId", "cloudUserId", "description", "cc_cloud_storage_backup", "snapshot_id"},
		{CloudTemplateUtil.class, CloudTemplateData.class, "templateId", "cloudUserId", "templateName", "cc_cloud_template", "template_id"},
		{BillingAlarmUtil.class, BillingAlarmData.class, "alarmId", null, "description", "cc_cloud_billing_alarm", "alarm_id"},
	};

	/** A test-only stateless session bean that runs the work it is given. */
	public interface WorkLocalHome extends EJBLocalHome {
		String JNDI_NAME = "test/WorkLocal";
		WorkLocal create() throws CreateException;
	}

	public interface WorkLocal extends EJBLocalObject {
		Object call(Callable<?> work) throws Exception;
	}

	public static class WorkBean implements SessionBean {
		private static final long serialVersionUID = 1L;
		public void ejbCreate() {
		}
		public Object call(Callable<?> work) throws Exception {
			return work.call();
		}
		public void setSessionContext(SessionContext ctx) {
		}
		public void ejbRemove() {
		}
		public void ejbActivate() {
		}
		public void ejbPassivate() {
		}
	}

	@BeforeClass
	public static void deploy() throws Exception {
		Container.start();
		Container.deployEntity(CloudTypeLocalHome.class, CloudTypeLocal.class, CloudTypeBMP.class);
		Container.deployEntity(CloudUserLocalHome.class, CloudUserLocal.class, CloudUserBMP.class);
		Container.deployEntity(CloudInstanceLocalHome.class, CloudInstanceLocal.class, CloudInstanceBMP.class);
		Container.deployEntity(CloudInstanceBackupLocalHome.class, CloudInstanceBackupLocal.class, CloudInstanceBackupBMP.class);
		Container.deployEntity(CloudStorageLocalHome.class, CloudStorageLocal.class, CloudStorageBMP.class);
		Container.deployEntity(CloudStorageBackupLocalHome.class, CloudStorageBackupLocal.class, CloudStorageBackupBMP.class);
		Container.deployEntity(CloudTemplateLocalHome.class, CloudTemplateLocal.class, CloudTemplateBMP.class);
		Container.deployEntity(BillingAlarmLocalHome.class, BillingAlarmLocal.class, BillingAlarmBMP.class);
		Container.deploySession(WorkLocalHome.class, WorkLocal.class, WorkBean.class);
	}

	@Before
	public void clean() throws Exception {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			for (Object[] kind: KINDS) {
				try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + kind[5] + " WHERE " + kind[6] + " LIKE ?")) {
					stmt.setString(1, "test-%");
					stmt.executeUpdate();
				}
			}
		}
	}

	/** Runs work in a session bean looked up through a context whose principal is user. */
	private static Object as(String user, Callable<?> work) throws Exception {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.SECURITY_PRINCIPAL, user);
		return ((WorkLocalHome) new InitialContext(env).lookup(WorkLocalHome.JNDI_NAME)).create().call(work);
	}

	@Test
	public void entitiesOfEachKindAreCreatedFoundChangedAndRemoved() throws Exception {
		for (final Object[] kind: KINDS) {
			final String what = ((Class<?>) kind[0]).getSimpleName();
			final Object data = data(kind);
			final Object home = ((Class<?>) kind[0]).getMethod("getLocalHome").invoke(null);
			final EJBLocalObject created = (EJBLocalObject) as("alice", new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return invoke(home, "create", data);
				}
			});
			final Object pk = created.getPrimaryKey();
			assertTrue(what, ((EJBLocalObject) invoke(home, "findByPrimaryKey", pk)).isIdentical(created));
			assertTrue(what, contains((Collection<?>) invoke(home, "findAll"), pk));
			if (kind[3] != null)
				assertTrue(what, contains((Collection<?>) invoke(home, "findByFilter", (Object) new Filter[] {
						new Filter((String) kind[3], "test-owner")}), pk));

			as("bob", new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return invoke(created, "set" + cap((String) kind[4]), "changed");
				}
			});
			EJBLocalObject found = (EJBLocalObject) invoke(home, "findByPrimaryKey", pk);
			assertEquals(what, "changed", invoke(found, "get" + cap((String) kind[4])));
			if (kind[0] != CloudTypeUtil.class)
				assertEquals(what, "alice", invoke(found, "getRegUser"));
			if (hasMethod(found, "getUpdateUser"))
				assertEquals(what, "bob", invoke(found, "getUpdateUser"));

			invoke(home, "remove", pk);
			try {
				invoke(home, "findByPrimaryKey", pk);
				fail(what);
			} catch (FinderException e) {
			}
		}
	}

	@Test
	public void sessionCallThatThrowsRollsItsEntityChangesBack() throws Exception {
		final CloudTypeData data = new CloudTypeData();
		data.setId("test-rollback");
		try {
			as("alice", new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					CloudTypeUtil.getLocalHome().create(data);
					throw new Exception("fails after the create");
				}
			});
			fail();
		} catch (Exception e) {
			assertEquals("fails after the create", e.getMessage());
		}
		try {
			CloudTypeUtil.getLocalHome().findByPrimaryKey(data.getPrimaryKey());
			fail();
		} catch (FinderException e) {
		}
	}

	/** A data object of the kind with its key "test-1", "test-owner" in the filter property and the values the table needs. */
	private static Object data(Object[] kind) throws Exception {
		Object data = ((Class<?>) kind[1]).getDeclaredConstructor().newInstance();
		set(data, (String) kind[2], "test-1");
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
		for (Method m: data.getClass().getMethods()) {
			if (m.getName().equals("set" + cap(property)))
				m.invoke(data, value);
		}
	}

	private static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method m: target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean contains(Collection<?> locals, Object pk) {
		for (Object local: locals) {
			if (((EJBLocalObject) local).getPrimaryKey().toString().equals(pk.toString()))
				return true;
		}
		return false;
	}

	private static boolean hasMethod(Object target, String name) {
		for (Method m: target.getClass().getMethods()) {
			if (m.getName().equals(name))
				return true;
		}
		return false;
	}

	private static String cap(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
