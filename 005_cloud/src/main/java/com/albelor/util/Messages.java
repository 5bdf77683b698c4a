package com.albelor.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The common texts of the client (confirmed, successful, failed), from
 * com/albelor/util/messages.properties.
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.albelor.util.messages");

	/**
	 * @return the text of the key, or !key! when the bundle has none
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
