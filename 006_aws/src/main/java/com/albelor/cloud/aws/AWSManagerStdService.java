/*
 * Cloud framework plugin whose lifecycle hooks each log a start and a success message around no
 * other work. It declares two prerequisite plugins by class name and exposes the most recently
 * constructed instance through a static accessor.
 */
package com.albelor.cloud.aws;

import com.albelor.cloud.CloudManagerStdService;
import com.albelor.cloud.CloudPlugin;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AWSManagerStdService extends CloudPlugin {
	public static final String id = "com.albelor.cloud.AWSdManagerStdService";
	/**
	 * Every constructor call overwrites this, so it holds the last instance built and stays null
	 * until one exists.
	 */
	private static AWSManagerStdService singleton;
		
	public AWSManagerStdService() {
		AWSManagerStdService.singleton = this;
	}
	
	@Override
	public Set<String> getDependency() {
		// A new set is built on each call, so changes a caller makes to it never affect later
		// results.
		Set<String> result = new HashSet<>();
		result.add(AWSManagerBaseService.class.getName());
		result.add(CloudManagerStdService.class.getName());
		return result;
	}
	
	@Override
	public void create() {
		// The logger is keyed by the runtime class, so a subclass logs under its own name.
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
	
	public static AWSManagerStdService getSingleton() {
		return singleton;
	}

	@Override
	public String getPluginId() {
		// Returns the fixed id constant, the same for every instance.
		return id;
	}
	
	@Override
	public void initialize() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("initializing " + getClass().getSimpleName() + "...");
		
		logger.info("successful in initializing " + getClass().getSimpleName() + "...");
	}
	
}
