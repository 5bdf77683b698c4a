/*
 * A plugin whose lifecycle callbacks only log a start line and a success line, and whose
 * constructor records itself in a static field read by getSingleton. Its plugin id and the
 * dependencies it declares are all fully qualified class names.
 */
package com.albelor.cloud.cloudn;

import com.albelor.cloud.CloudManagerStdService;
import com.albelor.cloud.CloudPlugin;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
public class CloudnManagerStdService extends CloudPlugin {

	/**
	 * The fully qualified class name, the same string form getDependency uses to name other
	 * plugins.
	 */
	static public final String id = CloudnManagerStdService.class.getName();

	private static CloudnManagerStdService singleton;

	public CloudnManagerStdService() {
		// Each construction overwrites the static field, so getSingleton returns the most recently
		// constructed instance, or null if none exists yet.
		singleton = this;
	}

	@Override
	public Set<String> getDependency() {
		// A new set is built on each call, so callers may change it without affecting later calls.
		Set<String> set = new HashSet<>();

		set.add(CloudnManagerBaseService.class.getName());
		set.add(CloudManagerStdService.class.getName());
		return set;
	}

	@Override
	public void create() {
		// Nothing runs between the two log lines, so both are written each time.
		Logger logger = Logger.getLogger(getClass());
		logger.info("creating " + getClass().getSimpleName() + "...");

		logger.info("successful in creating " + getClass().getSimpleName() + "...");
	}

	@Override
	public void activate() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("starting " + getClass().getSimpleName() + "...");

		logger.info("successful in starting " + getClass().getSimpleName() + "...");
	}

	@Override
	public void deactivate() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("stopping " + getClass().getSimpleName() + "...");

		logger.info("successful in stopping " + getClass().getSimpleName() + "...");
	}

	@Override
	public void destroy() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("destroying " + getClass().getSimpleName() + "...");

		logger.info("successful in destroying " + getClass().getSimpleName() + "...");
	}

	/**
	 * Not synchronized, and it returns null until the constructor has run.
	 */
	static public CloudnManagerStdService getSingleton() {
		return singleton;
	}

	@Override
	public String getPluginId() {
		return id;
	}

	@Override
	public void initialize() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("initializing " + getClass().getSimpleName() + "...");

		logger.info("successful in initializing " + getClass().getSimpleName() + "...");
	}

}
