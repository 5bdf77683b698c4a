package com.albelor.cloud;

import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CloudUserType;
import com.albelor.cloud.util.aws.AmazonEC2Provider;
import com.albelor.stubs.aws.AwsStandIn;
import com.albelor.ws.cloud.CloudEndpoint;
import com.amazonaws.services.ec2.AmazonEC2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.junit.rules.ExternalResource;

/**
 * The manager started as the README says, for one test class ({@code @ClassRule}): the AWS
 * stand-in on a free port, a copy of the settings (-Dalbelor.settings, else the sample) with
 * ws_address and the AWS endpoints on free ports, CloudManagerMain.start with it. Before the start
 * the rows that earlier test runs left are deleted (CLEANUP) and the manager users are set: USER
 * (PASSWORD) with the three CloudManagement and the three JobManagement roles, READER (PASSWORD)
 * with CloudManagementRead.
 * Each test class runs in its own VM (surefire reuseForks=false), since the settings are read once.
 */
public class RunningManager extends ExternalResource {
	public static final String USER = "test-manager";
	public static final String READER = "test-reader";
	public static final String PASSWORD = "test-pw";
	/** The cloud user that addCloudUser gives USER, with the root keys of the stand-in's account 123456789012. */
	public static final String CLOUD_USER = "test-root";
	public static final String ROOT_KEY = "AKIASTANDINROOT00001";
	public static final String ROOT_SECRET = "rootSecretKey0000000000000000000000000001";

	/**
	 * The rows of the tests, each "?" standing for "test-%": tests give their cloud users, manager
	 * users, facilities, notify groups and billing alarms ids that start with "test-". So the rows
	 * of those cloud users go (also those that the sync found for them), the nodes of their
	 * instances, the notify groups of their alarms, the events of the alarms and the test
	 * facilities, notify groups and manager users. Other rows, and the scopes of the cloud, its
	 * regions and zones, stay.
	 */
	private static final String[] CLEANUP = {
		"DELETE FROM repository_facility WHERE facility_id LIKE ?"
				+ " OR facility_id IN (SELECT facility_id FROM cc_cloud_instance WHERE cloud_user_id LIKE ?)",
		"DELETE FROM notify_relation WHERE notify_group_id LIKE ? OR notify_group_id IN"
				+ " (SELECT notify_group_id FROM cc_cloud_billing_alarm WHERE cloud_user_id LIKE ?)",
		"DELETE FROM notify_event WHERE monitor_id LIKE ?",
		"DELETE FROM cc_cloud_instance WHERE cloud_user_id LIKE ?",
		"DELETE FROM cc_cloud_instance_backup WHERE cloud_user_id LIKE ?",
		"DELETE FROM cc_cloud_storage WHERE cloud_user_id LIKE ?",
		"DELETE FROM cc_cloud_storage_backup WHERE cloud_user_id LIKE ?",
		"DELETE FROM cc_cloud_template WHERE cloud_user_id LIKE ?",
		"DELETE FROM cc_cloud_billing_alarm WHERE cloud_user_id LIKE ?",
		"DELETE FROM cc_cloud_user WHERE cloud_user_id LIKE ?",
		"DELETE FROM access_user WHERE user_id LIKE ?"};

	private AwsStandIn aws;
	private String address;
	private final String[] settingsInForce;

	/**
	 * @param settingsInForce "key=value" settings that replace those of the copied file
	 */
	public RunningManager(String... settingsInForce) {
		this.settingsInForce = settingsInForce;
	}

	@Override
	protected void before() throws Throwable {
		Properties settings = new Properties();
		String path = System.getProperty("albelor.settings");
		try (InputStream in = path != null ? new FileInputStream(path) : getClass().getResourceAsStream("/cloud-manager.properties")) {
			settings.load(in);
		}
		aws = new AwsStandIn(freePort(), new File("../stubs/aws/standin.properties"));
		aws.start();
		for (String key : new String[] {"aws_ec2_endpoint", "aws_iam_endpoint", "aws_cloudwatch_endpoint"}) {
			settings.setProperty(key, "http://127.0.0.1:" + aws.getPort());
		}
		address = "http://127.0.0.1:" + freePort() + "/";
		settings.setProperty("ws_address", address);
		for (String setting : settingsInForce) {
			settings.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		File file = File.createTempFile("cloud-manager", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		try (Connection conn = DriverManager.getConnection(settings.getProperty("jdbc_url"),
				settings.getProperty("jdbc_user"), settings.getProperty("jdbc_password"))) {
			for (String sql : CLEANUP) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					for (int i = 1; i <= stmt.getParameterMetaData().getParameterCount(); i++) {
						stmt.setString(i, "test-%");
					}
					stmt.executeUpdate();
				}
			}
			try (PreparedStatement user = conn.prepareStatement("INSERT INTO access_user (user_id, password)"
					+ " VALUES (?, encode(sha256(convert_to(?, 'UTF8')), 'hex'))");
					PreparedStatement role = conn.prepareStatement("INSERT INTO access_user_role (user_id, role_id) VALUES (?, ?)")) {
				for (String id : new String[] {USER, READER}) {
					user.setString(1, id);
					user.setString(2, PASSWORD);
					user.executeUpdate();
				}
				for (String[] grant : new String[][] {{USER, "CloudManagementRead"}, {USER, "CloudManagementWrite"},
						{USER, "CloudManagementExecute"}, {USER, "JobManagementRead"}, {USER, "JobManagementWrite"},
						{USER, "JobManagementExecute"}, {READER, "CloudManagementRead"}}) {
					role.setString(1, grant[0]);
					role.setString(2, grant[1]);
					role.executeUpdate();
				}
			}
		}
		CloudManagerMain.start(file.getPath());
	}

	@Override
	protected void after() {
		CloudManagerMain.stop();
		aws.stop();
	}

	/**
	 * Runs the manager for the tests of another VM (the client plug-in's, whose web-service classes
	 * clash with the manager's): writes the client settings url, user and password to the file
	 * args[0], then stops when its standard input ends.
	 */
	public static void main(String[] args) throws Throwable {
		RunningManager manager = new RunningManager();
		manager.before();
		Properties client = new Properties();
		client.setProperty("url", manager.address);
		client.setProperty("user", USER);
		client.setProperty("password", PASSWORD);
		File file = new File(args[0]);
		try (OutputStream out = new FileOutputStream(file + ".tmp")) {
			client.store(out, null);
		}
		new File(file + ".tmp").renameTo(file);
		while (System.in.read() != -1) {
		}
		manager.after();
		// the auto-detection pool's threads (NewCloudCommandFacade) outlive the stop
		System.exit(0);
	}

	/**
	 * A JAX-WS client of the published CloudEndpoint that logs in as user with password.
	 */
	public CloudEndpoint cloud(String user, String password) throws Exception {
		return port(CloudEndpoint.class, "http://cloud.ws.albelor.com", user, password);
	}

	/**
	 * A JAX-WS client of the endpoint of the interface type published at ws_address + its simple
	 * name, with namespace, that logs in as user with password.
	 */
	public <T> T port(Class<T> type, String namespace, String user, String password) throws Exception {
		T port = Service.create(new URL(address + type.getSimpleName() + "?wsdl"),
				new QName(namespace, type.getSimpleName() + "Service")).getPort(type);
		((BindingProvider) port).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, user);
		((BindingProvider) port).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
		return port;
	}

	/**
	 * Gives USER the cloud user CLOUD_USER and returns the CloudEndpoint as USER.
	 */
	public CloudEndpoint addCloudUser() throws Exception {
		CloudEndpoint cloud = cloud(USER, PASSWORD);
		CloudUser user = new CloudUser();
		user.setCloudUserId(CLOUD_USER);
		user.setCloudUserName("root");
		user.setDescription("root of the account");
		user.setCloudUserType(CloudUserType.parent);
		user.setAccessKey(ROOT_KEY);
		user.setSecretKey(ROOT_SECRET);
		user.setUserId(USER);
		cloud.addCloudUser(user);
		return cloud;
	}

	/**
	 * EC2 of us-east-1 for the root keys, outside the manager.
	 */
	public static AmazonEC2 ec2() throws Exception {
		return AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(new AmazonEC2Provider.CloudCredential(ROOT_KEY, ROOT_SECRET), "us-east-1");
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
