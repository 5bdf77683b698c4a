package com.albelor.cloud.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The manager's messages (notifications, faults), from the bundle com.albelor.cloud.util.messages.
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.albelor.cloud.util.messages");

	/**
	 * The message of key with its {0}, {1}, ... filled from args; a missing key gives "!key!".
	 */
	public static String getString(String key, Object... args) {
		try {
			return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
