/*
 * Hooks an Azure plugin into the cloud plugin framework by naming the two plugin classes it
 * depends on, returning a fixed plugin id and exposing the latest constructed instance through a
 * static accessor. Each lifecycle method only logs a start message and then a success message.
 */
package com.albelor.cloud.azure;

import com.albelor.cloud.CloudManagerStdService;
import com.albelor.cloud.CloudPlugin;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AzureManagerStdService extends CloudPlugin {
	
	/**
	 * getPluginId returns this exact string.
	 */
	public static final String id = "com.albelor.cloud.AzureManagerStdService";
	
	/** このクラスのシングルトンオブジェクト */
	private static AzureManagerStdService singleton;
	
	/** コンストラクタ */
	public AzureManagerStdService() {
		// Each construction overwrites the static reference, so the newest instance wins.
		singleton = this;
	}
	
	@Override
	public Set<String> getDependency() {
		// A fresh set is built on every call and holds fully qualified class names.
		Set<String> set = new HashSet<String>();
		set.add(AzureManagerBaseService.class.getName());
		set.add(CloudManagerStdService.class.getName());
		return set;
	}
	
	@Override
	public void create() {
		Logger logger = Logger.getLogger(getClass());
		// Nothing runs between the two messages, so the success line always follows.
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
	 * {@link AzureManagerStdService}のシングルトンオブジェクトを取得します。<BR>
	 *
	 * @return {@link AzureManagerStdService}のシングルトンオブジェクト
	 */
	public static AzureManagerStdService getSingleton() {
		// Returns null if no instance has been constructed yet.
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
