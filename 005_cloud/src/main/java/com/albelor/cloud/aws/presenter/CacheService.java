package com.albelor.cloud.aws.presenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Values fetched ahead for a model element, kept per element until it takes them.
 */
public class CacheService {
	private static final CacheService singleton = new CacheService();

	private Map<Object, Object> cache = new HashMap<>();

	public static CacheService getSingleton() {
		return singleton;
	}

	/**
	 * @return the value kept for the key, or null when there is none of that type
	 */
	public synchronized <T> T get(Object key, Class<T> type) {
		Object value = cache.get(key);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	public synchronized void remove(Object key) {
		cache.remove(key);
	}
}
