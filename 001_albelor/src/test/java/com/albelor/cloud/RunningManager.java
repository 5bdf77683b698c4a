package com.albelor.cloud;

import com.albelor.stubs.aws.AwsStandIn;
import com.albelor.ws.cloud.CloudEndpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.junit.rules.ExternalResource;

/**
 * The manager started as the README says, for one test class ({@code @ClassRule}): the AWS
 * stand-in on a free port, a copy of the settings (-Dalbelor.settings, else the sample) with
 * ws_address and the AWS endpoints on free ports, CloudManagerMain.start with it. Before the start
 * the cloud, repository and notification rows are deleted and the manager users are set: USER
 * (PASSWORD) with the three CloudManagement and the three JobManagement roles, READER (PASSWORD)
 * with CloudManagementRead.
 * Each test class runs in its own VM (surefire reuseForks=false), since the settings are read once.
 */
public class RunningManager extends ExternalResource {
	public static final String USER = "test-manager";
	public static final String READER = "test-reader";
	public static final String PASSWORD = "test-pw";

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
				settings.getProperty("jdbc_user"), settings.getProperty("jdbc_password"));
				Statement stmt = conn.createStatement()) {
			for (String sql : new String[] {"DELETE FROM cc_cloud_instance", "DELETE FROM cc_cloud_instance_backup",
					"DELETE FROM cc_cloud_storage", "DELETE FROM cc_cloud_storage_backup", "DELETE FROM cc_cloud_template",
					"DELETE FROM cc_cloud_billing_alarm", "DELETE FROM cc_cloud_user", "DELETE FROM repository_facility",
					"DELETE FROM notify_relation", "DELETE FROM notify_event", "DELETE FROM access_user WHERE user_id LIKE 'test-%'",
					"INSERT INTO access_user (user_id, password) VALUES ('test-manager', encode(sha256('test-pw'), 'hex')),"
							+ " ('test-reader', encode(sha256('test-pw'), 'hex'))",
					"INSERT INTO access_user_role (user_id, role_id) VALUES ('test-manager', 'CloudManagementRead'),"
							+ " ('test-manager', 'CloudManagementWrite'), ('test-manager', 'CloudManagementExecute'),"
							+ " ('test-reader', 'CloudManagementRead')",
					"INSERT INTO access_user_role (user_id, role_id) VALUES ('test-manager', 'JobManagementRead'),"
							+ " ('test-manager', 'JobManagementWrite'), ('test-manager', 'JobManagementExecute')"}) {
				stmt.executeUpdate(sql);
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
		CloudEndpoint port = Service.create(new URL(address + "CloudEndpoint?wsdl"),
				new QName("http://cloud.ws.albelor.com", "CloudEndpointService")).getPort(CloudEndpoint.class);
		((BindingProvider) port).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, user);
		((BindingProvider) port).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
		return port;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
