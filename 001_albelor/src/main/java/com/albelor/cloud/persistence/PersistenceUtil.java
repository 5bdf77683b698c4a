package com.albelor.cloud.persistence;

import com.albelor.cloud.common.util.CloudPropertyConstants;

/**
 * Gives the one persistence manager of the manager, keyed by the crypt_key setting.
 */
public class PersistenceUtil {
	private static PersistenceManager persistenceManager;

	public static synchronized PersistenceManager getPersistenceManager() {
		if (persistenceManager == null)
			persistenceManager = new PersistenceManagerImpl(CloudPropertyConstants.crypt_key.value());
		return persistenceManager;
	}
}
