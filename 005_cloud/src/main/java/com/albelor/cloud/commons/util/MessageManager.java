package com.albelor.cloud.commons.util;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's message bundles by name ("messages", "dialog_name", "dialog_label", "region"),
 * read from com/albelor/cloud/NAME.properties. One instance per bundle.
 */
public class MessageManager {
	private static final Map<String, MessageManager> instances = new HashMap<>();

	private ResourceBundle bundle;

	private MessageManager(String name) {
		bundle = ResourceBundle.getBundle("com.albelor.cloud." + name);
	}

	public static synchronized MessageManager getInstance(String name) {
		MessageManager instance = instances.get(name);
		if (instance == null) {
			instance = new MessageManager(name);
			instances.put(name, instance);
		}
		return instance;
	}

	/**
	 * @return the text of the key, or !key! when the bundle has none
	 */
	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
