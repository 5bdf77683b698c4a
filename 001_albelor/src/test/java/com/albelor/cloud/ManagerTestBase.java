package com.albelor.cloud;

import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.CloudUserData;
import com.albelor.cloud.ejb.entity.CloudUserUtil;
import com.albelor.cloud.ejb.entity.EntityHomesTest.WorkBean;
import com.albelor.cloud.ejb.entity.EntityHomesTest.WorkLocal;
import com.albelor.cloud.ejb.entity.EntityHomesTest.WorkLocalHome;
import com.albelor.cloud.ejb.session.CloudControllerLocal;
import com.albelor.cloud.ejb.session.CloudControllerUtil;
import com.albelor.commons.util.ConnectionManager;
import com.albelor.container.Container;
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
 * Shared set-up of the tests that run the manager's own code: the manager's beans deployed on the
 * container stand-in as CloudManagerMain deploys them (database of the
 * settings), the AWS stand-in on the port of the setting aws_ec2_endpoint, and the cloud user of
 * the manager user USER (the root keys of the stand-in's account 123456789012). The rows of
 * earlier runs (cloud users and what they made, facilities) are removed.
 */
public abstract class ManagerTestBase {
	protected static final String USER = "test-manager";
	protected static final String REGION = "us-east-1";
	private static final String CLOUD_USER = "test-cloud-user";
	private static AwsStandIn aws;

	@BeforeClass
	public static void startManager() throws Exception {
		CloudManagerMain.deploy();
		Container.deploySession(WorkLocalHome.class, WorkLocal.class, WorkBean.class);
		aws = new AwsStandIn(URI.create(CloudPropertyConstants.aws_ec2_endpoint.value()).getPort(), new File("../stubs/aws/standin.properties"));
		aws.start();

		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			for (String table : new String[] {"cc_cloud_instance", "cc_cloud_instance_backup", "cc_cloud_storage",
					"cc_cloud_storage_backup", "cc_cloud_template", "cc_cloud_user", "repository_facility"}) {
				try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + table)) {
					stmt.executeUpdate();
				}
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
