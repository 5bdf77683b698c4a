package com.albelor.cloud;

import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.*;
import com.albelor.cloud.ejb.entity.EntityHomesTest.WorkBean;
import com.albelor.cloud.ejb.entity.EntityHomesTest.WorkLocal;
import com.albelor.cloud.ejb.entity.EntityHomesTest.WorkLocalHome;
import com.albelor.cloud.ejb.session.CloudControllerLocal;
import com.albelor.cloud.ejb.session.CloudControllerLocalHome;
import com.albelor.cloud.ejb.session.CloudControllerSession;
import com.albelor.cloud.ejb.session.CloudControllerUtil;
import com.albelor.commons.util.ConnectionManager;
import com.albelor.container.Container;
import com.albelor.notify.ejb.session.NotifyControllerBean;
import com.albelor.notify.ejb.session.NotifyControllerLocal;
import com.albelor.notify.ejb.session.NotifyControllerLocalHome;
import com.albelor.repository.ejb.session.RepositoryControllerBean;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerLocalHome;
import com.albelor.stubs.aws.AwsStandIn;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Shared set-up of the tests that run the manager's own code: the entity beans and the
 * repository, notify and cloud controllers deployed on the container stand-in (database of the
 * settings), the AWS stand-in on the port of the setting aws_ec2_endpoint, and the cloud user of
 * the manager user USER (the root keys of the stand-in's account 123456789012). Rows of earlier
 * runs (the cloud users "test-cloud-user..." and what they made, facilities "test-...") are
 * removed.
 */
public abstract class ManagerTestBase {
	protected static final String USER = "test-manager";
	protected static final String REGION = "us-east-1";
	private static final String CLOUD_USER = "test-cloud-user";
	private static AwsStandIn aws;

	@BeforeClass
	public static void startManager() throws Exception {
		Container.start();
		Container.deployEntity(CloudTypeLocalHome.class, CloudTypeLocal.class, CloudTypeBMP.class);
		Container.deployEntity(CloudUserLocalHome.class, CloudUserLocal.class, CloudUserBMP.class);
		Container.deployEntity(CloudInstanceLocalHome.class, CloudInstanceLocal.class, CloudInstanceBMP.class);
		Container.deployEntity(CloudInstanceBackupLocalHome.class, CloudInstanceBackupLocal.class, CloudInstanceBackupBMP.class);
		Container.deployEntity(CloudStorageLocalHome.class, CloudStorageLocal.class, CloudStorageBMP.class);
		Container.deployEntity(CloudStorageBackupLocalHome.class, CloudStorageBackupLocal.class, CloudStorageBackupBMP.class);
		Container.deployEntity(CloudTemplateLocalHome.class, CloudTemplateLocal.class, CloudTemplateBMP.class);
		Container.deployEntity(BillingAlarmLocalHome.class, BillingAlarmLocal.class, BillingAlarmBMP.class);
		Container.deploySession(RepositoryControllerLocalHome.class, RepositoryControllerLocal.class, RepositoryControllerBean.class);
		Container.deploySession(NotifyControllerLocalHome.class, NotifyControllerLocal.class, NotifyControllerBean.class);
		Container.deploySession(CloudControllerLocalHome.class, CloudControllerLocal.class, CloudControllerSession.class);
		Container.deploySession(WorkLocalHome.class, WorkLocal.class, WorkBean.class);
		aws = new AwsStandIn(URI.create(CloudPropertyConstants.aws_ec2_endpoint.value()).getPort(), new File("../stubs/aws/standin.properties"));
		aws.start();

		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			for (String table : new String[] {"cc_cloud_instance", "cc_cloud_instance_backup", "cc_cloud_storage", "cc_cloud_template", "cc_cloud_user"}) {
				try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + table + " WHERE cloud_user_id LIKE ?")) {
					stmt.setString(1, CLOUD_USER + "%");
					stmt.executeUpdate();
				}
			}
			try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM repository_facility WHERE facility_id LIKE 'test-%'")) {
				stmt.executeUpdate();
			}
		}
		CloudUserData user = new CloudUserData();
		user.setCloudUserId(CLOUD_USER);
		user.setCloudUserName("test cloud user");
		user.setAccessKey("AKIASTANDINROOT00001");
		user.setSecretKey("rootSecretKey0000000000000000000000000001");
		user.setCloudResourceId("arn:aws:iam::123456789012:root");
		user.setCloudId("AWS");
		user.setCloudUserType(CloudUserType.parent.number());
		user.setUserId(USER);
		CloudUserUtil.getLocalHome().create(user);
	}

	@AfterClass
	public static void stopManager() {
		aws.stop();
	}

	/**
	 * A CloudControllerLocal each of whose calls is one session call made as USER, as the web
	 * service makes it: in a session bean looked up through a context with USER as principal, the
	 * controller comes from CloudControllerUtil.getLocalHome().create().
	 */
	protected static CloudControllerLocal controller() {
		return (CloudControllerLocal) Proxy.newProxyInstance(CloudControllerLocal.class.getClassLoader(),
				new Class<?>[] {CloudControllerLocal.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
				Hashtable<String, String> env = new Hashtable<String, String>();
				env.put(Context.SECURITY_PRINCIPAL, USER);
				return ((WorkLocalHome) new InitialContext(env).lookup(WorkLocalHome.JNDI_NAME)).create().call(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						try {
							return method.invoke(CloudControllerUtil.getLocalHome().create(), args);
						} catch (InvocationTargetException e) {
							throw (Exception) e.getCause();
						}
					}
				});
			}
		});
	}
}
