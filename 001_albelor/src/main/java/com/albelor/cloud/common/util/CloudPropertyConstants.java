package com.albelor.cloud.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The manager's settings. Each constant is a key of the settings file, with its default and the
 * validator that its value must pass; a missing or invalid value gives the default.
 * The file is the one that the system property "albelor.settings" names, else the class-path
 * resource "cloud-manager.properties".
 */
public enum CloudPropertyConstants {
	jdbc_url("jdbc:postgresql://127.0.0.1:54329/albelor"),
	jdbc_user("albelor"),
	jdbc_password("albelor"),
	/** the key of the secrets kept in the database; it has no default, so the settings must give it */
	crypt_key(null),
	ws_address("http://127.0.0.1:8080/"),
	aws_ec2_endpoint("http://127.0.0.1:18700"),
	aws_iam_endpoint("http://127.0.0.1:18700"),
	aws_cloudwatch_endpoint("http://127.0.0.1:18700"),
	aws_node_ip("private", new Validator.StringValidator(PropertyStringConstants.qublic, PropertyStringConstants.qrivate)),
	autoupdate_interval("0 */5 * * * ?"),
	autoupdate_instance(PropertyStringConstants.on, Validator.switchValidator),
	autoregist_instance(PropertyStringConstants.on, Validator.switchValidator),
	autoregist_scope_relation(PropertyStringConstants.on, Validator.switchValidator),
	autoupdate_storage(PropertyStringConstants.on, Validator.switchValidator),
	autoregist_storage(PropertyStringConstants.on, Validator.switchValidator),
	autoupdate_mount(PropertyStringConstants.on, Validator.switchValidator),
	autoupdate_backup(PropertyStringConstants.on, Validator.switchValidator),
	billingalarm_servicename("AmazonEC2,AmazonS3,AWSDataTransfer"),
	billingalarm_notify_interval("0 0 * * * ?"),
	templatejob_endcheck_count("60", Validator.intValidator),
	templatejob_endcheck_interval("10000", Validator.intValidator),
	agent_connection_count("60", Validator.intValidator),
	agent_connection_interval("10000", Validator.intValidator),
	/** the job units of the job-engine stand-in (stubs/platform), or "" for none */
	jobunits_file("");

	private static Properties properties;

	private final String defaultValue;
	private final Validator validator;

	private CloudPropertyConstants(String defaultValue) {
		this(defaultValue, null);
	}

	private CloudPropertyConstants(String defaultValue, Validator validator) {
		this.defaultValue = defaultValue;
		this.validator = validator;
	}

	public String defaultValue() {
		return defaultValue;
	}

	public String value() {
		String value = getProperties().getProperty(name());
		if (value == null)
			return defaultValue;
		value = value.trim();
		if (validator != null) {
			try {
				validator.validate(value);
			} catch (Exception e) {
				LogFactory.getLog(CloudPropertyConstants.class).warn("invalid value of " + name() + ": " + value);
				return defaultValue;
			}
		}
		return value;
	}

	public boolean match(String value) {
		return value().equals(value);
	}

	private static synchronized Properties getProperties() {
		if (properties == null) {
			Log log = LogFactory.getLog(CloudPropertyConstants.class);
			properties = new Properties();
			String path = System.getProperty("albelor.settings");
			try (InputStream in = path != null ? new FileInputStream(path)
					: CloudPropertyConstants.class.getResourceAsStream("/cloud-manager.properties")) {
				if (in != null)
					properties.load(in);
			} catch (IOException e) {
				log.warn("settings not read: " + path, e);
			}
		}
		return properties;
	}
}
