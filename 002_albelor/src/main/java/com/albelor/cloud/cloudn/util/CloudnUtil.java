/*
 * Static helpers that build REST proxies for the compute API, cache those proxies per thread, and
 * cache per-location lookup tables of service offerings, zones and disk offerings. The lookup
 * methods get their proxy through getCloudnEndpoint, which reuses one proxy per thread for the
 * same class, keys and location. Tag creation retries with growing waits. Two notify methods raise
 * failure-priority internal messages about an instance. The endpoint and lookup methods rethrow
 * RestfulApplicationException as CloudManagerFault, keeping its message and error code.
 */
package com.albelor.cloud.cloudn.util;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.Messages;
import com.albelor.cloud.cloudn.rest.CloudnCompute;
import com.albelor.cloud.cloudn.rest.CreateTagsRequest;
import com.albelor.cloud.cloudn.rest.ListDiskOfferingsResponse;
import com.albelor.cloud.cloudn.rest.ListServiceOfferingsResponse;
import com.albelor.cloud.cloudn.rest.ListZonesResponse;
import com.albelor.cloud.cloudn.rest.RTag;
import com.albelor.cloud.cloudn.rest.Zone;
import com.albelor.cloud.cloudn.rest.api.CloudnEndpoint;
import com.albelor.cloud.cloudn.rest.api.RestApplicationBuilder;
import com.albelor.cloud.cloudn.rest.api.RestfulApplicationException;
import com.albelor.cloud.util.CloudMessageUtil;
import com.albelor.cloud.util.HinemosUtil;
import com.albelor.cloud.util.Tuple;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Only static members; the private constructor stops instantiation.
 */
public class CloudnUtil {
	private CloudnUtil() {
	}

	/**
	 * Shortcut that builds a new compute proxy each call, bypassing the per-thread cache.
	 */
	public static CloudnCompute createCloudnCompute(IResourceManagement.ICredential credential, String location) throws CloudManagerFault {
		return CloudnUtil.createCloudnEndpoint(CloudnCompute.class, credential, location);
	}

	/**
	 * A null credential fails in checkNotNull with NullPointerException before either key is read.
	 */
	public static <T extends CloudnEndpoint> T createCloudnEndpoint(Class<T> interfaceClass, IResourceManagement.ICredential credential, String location) throws CloudManagerFault {
		Preconditions.checkNotNull(credential);

		return createCloudnEndpoint(interfaceClass, credential.getAccessKey(), credential.getSecretKey(), location);
	}

	public static <T extends CloudnEndpoint> T createCloudnEndpoint(Class<T> interfaceClass, String accessKey, String secretKey, String location) throws CloudManagerFault {
		Preconditions.checkNotNull(interfaceClass);
		Preconditions.checkNotNull(accessKey);
		Preconditions.checkNotNull(secretKey);
		Preconditions.checkNotNull(location);

		T endpoint = RestApplicationBuilder.buildRestApplicationProxy(interfaceClass, accessKey, secretKey);
		endpoint.setEndpoint("https://" + location);

		return endpoint;
	}

	/**
	 * Each thread lazily gets its own HashMap, so no locking is needed; entries are never removed
	 * while the thread lives.
	 */
	private static ThreadLocal<Map<Tuple, CloudnEndpoint>> endpointMap = new ThreadLocal<Map<Tuple, CloudnEndpoint>>() {
		@Override
		protected Map<Tuple, CloudnEndpoint> initialValue() {
			return new HashMap<>();
		};
	};

	/**
	 * Looks up this thread's proxy under the tuple of class, access key, secret key and location,
	 * and builds and stores one on a miss. The cached entry was built for that same class, so the
	 * unchecked cast yields the requested interface. A RestfulApplicationException raised while
	 * building is rethrown as CloudManagerFault.
	 */
	public static <T extends CloudnEndpoint> T getCloudnEndpoint(Class<T> interfaceClass, String accessKey, String secretKey, String location) throws CloudManagerFault {
		try {
			Tuple t = Tuple.build(interfaceClass, accessKey, secretKey, location);
			Map<Tuple, CloudnEndpoint> emap = endpointMap.get();
			CloudnEndpoint e = emap.get(t);
			if (e == null) {
				e = createCloudnEndpoint(interfaceClass, accessKey, secretKey, location);
				emap.put(t, e);
			}
			return (T) e;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
		}
	}

	//  location -> offering_name -> offering
	private static Map<String, Map<String, ListServiceOfferingsResponse.ServiceOffering>> serviceOfferingMap = new ConcurrentHashMap<>();

	/**
	 * Fetches the service offerings once per location and caches them by name, in response order.
	 * The cache key is the location alone, so later calls for that location get the stored map
	 * whatever keys they pass. If two offerings share a name, the later value replaces the earlier
	 * one and keeps the first position. A failed fetch stores nothing, so the next call retries.
	 */
	public static Map<String, ListServiceOfferingsResponse.ServiceOffering> getInstanceFlavors(String accessKey, String secretKey, String location) throws CloudManagerFault {
		Map<String, ListServiceOfferingsResponse.ServiceOffering> smap = serviceOfferingMap.get(location);
		if (smap == null) {
			try {
				CloudnCompute endpoint = CloudnUtil.getCloudnEndpoint(CloudnCompute.class, accessKey, secretKey, location);
				ListServiceOfferingsResponse res = endpoint.listServiceOfferings();
				smap = new LinkedHashMap<>();
				for (ListServiceOfferingsResponse.ServiceOffering so : res.serviceOfferings) {
					smap.put(so.name, so);
				}
				// Callers that hit the cache get this unmodifiable view, so they cannot change it.
				serviceOfferingMap.put(location, Collections.unmodifiableMap(smap));
			} catch (RestfulApplicationException e) {
				throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
			}
		}
		return smap;
	}

	/**
	 * location -> zone name -> zone, filled by getZones.
	 */
	private static Map<String, Map<String, Zone>> zoneMap = new ConcurrentHashMap<>();

	/**
	 * Uses the same fetch-once-per-location pattern as getInstanceFlavors, with zones keyed by
	 * zone name.
	 */
	public static Map<String, Zone> getZones(String accessKey, String secretKey, String location) throws CloudManagerFault {
		Map<String, Zone> map = zoneMap.get(location);
		if (map == null) {
			try {
				CloudnCompute endpoint = CloudnUtil.getCloudnEndpoint(CloudnCompute.class, accessKey, secretKey, location);
				ListZonesResponse res = endpoint.listZones();
				map = new LinkedHashMap<>();
				for (Zone zone : res.zone) {
					map.put(zone.name, zone);
				}
				zoneMap.put(location, Collections.unmodifiableMap(map));
			} catch (RestfulApplicationException e) {
				throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
			}
		}
		return map;
	}

	//  location -> offering_name -> offering
	private static Map<String, Map<String, ListDiskOfferingsResponse.DiskOffering>> diskOfferingMap = new ConcurrentHashMap<>();

	/**
	 * Uses the same pattern for disk offerings, keyed by offering name.
	 */
	public static Map<String, ListDiskOfferingsResponse.DiskOffering> getStorageFlavors(String accessKey, String secretKey, String location) throws CloudManagerFault {
		Map<String, ListDiskOfferingsResponse.DiskOffering> smap = diskOfferingMap.get(location);
		if (smap == null) {
			try {
				CloudnCompute endpoint = CloudnUtil.getCloudnEndpoint(CloudnCompute.class, accessKey, secretKey, location);
				ListDiskOfferingsResponse res = endpoint.listDiskOfferings();
				smap = new LinkedHashMap<>();
				for (ListDiskOfferingsResponse.DiskOffering so : res.diskOfferings) {
					smap.put(so.name, so);
				}
				diskOfferingMap.put(location, Collections.unmodifiableMap(smap));
			} catch (RestfulApplicationException e) {
				throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
			}
		}
		return smap;
	}

	/**
	 * Tags a resource with a single key/value pair through addTags.
	 */
	public static void addTag(CloudnCompute compute, String resourceId, String resourcetype, String key, String value) {
		addTags(compute, resourceId, resourcetype, new RTag(key, value));
	}

	/**
	 * Sends one createTags request carrying all the tags. Only RestfulApplicationException is
	 * retried; it is unchecked, since it is rethrown here without being declared. An empty list
	 * returns with no request, and any other exception propagates at once.
	 */
	public static void addTags(CloudnCompute compute, String resourceId, String resourcetype, List<RTag> tags) {
		if (tags.isEmpty()) {
			return;
		}

		// Allows up to five attempts. The waits after the first four failures are 1, 2, 4 and 8
		// seconds, about 15 s in all, before the fifth failure is rethrown.
		int count = 0;
		int interval = 1000;
		while (true) {
			try {
				CreateTagsRequest createTagsRequest = new CreateTagsRequest();
				createTagsRequest
					.withTags(tags)
					.withResourceids(resourceId)
					.withResourcetype(resourcetype);

				compute.createTags(createTagsRequest);
				return;
			} catch (RestfulApplicationException e) {
				count++;
				Logger logger = Logger.getLogger(CloudnUtil.class);
				logger.debug(e.getMessage(), e);
				// The fifth failure is rethrown as is, without being wrapped in CloudManagerFault.
				if (count == 5) {
					throw e;
				}
			}

			// The request is rebuilt on each attempt. The interval doubles after each completed
			// wait: 1000, then 2000, 4000, 8000 ms. An interrupted sleep skips the doubling, drops
			// the exception and goes on to the next attempt.
			try {
				Thread.sleep(interval);
				interval += interval;
			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * The varargs form wraps the array as a fixed-size list; passing no tags returns without a
	 * request.
	 */
	public static void addTags(CloudnCompute compute, String resourceId, String resourcetype, RTag... tags) {
		addTags(compute, resourceId, resourcetype, Arrays.asList(tags));
	}

	/**
	 * Converts the exception to its stack trace text and reports it through
	 * notify_Cloudn_Instance_ErrorMessage.
	 */
	public static void notify_Cloudn_Instance_Exception(String accountResourceId, String instanceId,
			String message, Exception exception) {
		notify_Cloudn_Instance_ErrorMessage(accountResourceId, instanceId,
				message, CloudMessageUtil.getExceptionStackTrace(exception));
	}

	/**
	 * Sends a failure-priority internal notification under the plugin id. Its detail text comes
	 * from a message key filled with the account resource id and the instance id, and message and
	 * messageOrg follow it.
	 */
	public static void notify_Cloudn_Instance_ErrorMessage(String accountResourceId, String instanceId,
			String message, String messageOrg) {
		HinemosUtil.notifyInternalMessage(HinemosUtil.Priority.FAI, CloudnConstants.pluginId_cloudn, accountResourceId,
				Messages.messages().getString("message.autoupdate.error.detail1", accountResourceId, instanceId),
				CloudnConstants.pluginId_cloudn, "CloudnOption", message, messageOrg);
	}
}
