/*
 * Answers the dialogs' questions about a region by calling the web-service endpoint, then turning
 * each returned web-service object into this package's own serializable class. Only the fields the
 * dialogs read are copied: the key name, zone name, subnet id, and image id and name. Each method
 * catches any exception raised by the call or during the loop and rethrows it as the unchecked
 * CloudModelException, so callers handle one failure type.
 */
package com.albelor.cloud.aws.resources;

import com.albelor.cloud.aws.presenter.CloudModelException;
import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.Filter;
import com.albelor.ws.cloud.KeyPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads what a region offers from the manager's web service.
 */
public class CloudResourceProviderImpl implements CloudResourceProvider {
	/**
	 * The endpoint is set once, in the constructor; each query goes through it.
	 */
	private CloudEndpoint endpoint;

	public CloudResourceProviderImpl(CloudEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public List<String> getKeyNames(String regionName) {
		List<String> names = new ArrayList<>();
		try {
			for (KeyPair keyPair : endpoint.getKeyNames(regionName)) {
				names.add(keyPair.getKeyName());
			}
		} catch (Exception e) {
			// The cause is kept, and the partly filled list is dropped rather than returned.
			throw new CloudModelException(e);
		}
		return names;
	}

	@Override
	public List<AvailabilityZone> getAvailabilityZones(String regionName) {
		List<AvailabilityZone> zones = new ArrayList<>();
		try {
			for (com.albelor.ws.cloud.AvailabilityZone wsZone : endpoint.getAvailabilityZones(regionName)) {
				AvailabilityZone zone = new AvailabilityZone();
				zone.setZoneName(wsZone.getZoneName());
				zones.add(zone);
			}
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		return zones;
	}

	@Override
	public List<Subnet> getSubnetsByRegion(String regionName) {
		List<Subnet> subnets = new ArrayList<>();
		try {
			// An empty filter list is passed, not null, and the region's subnets are returned
			// without being narrowed here.
			for (com.albelor.ws.cloud.Subnet wsSubnet : endpoint.getSubnets(regionName, Collections.<Filter>emptyList())) {
				Subnet subnet = new Subnet();
				subnet.setSubnetId(wsSubnet.getSubnetId());
				subnets.add(subnet);
			}
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		return subnets;
	}

	@Override
	public List<Image> getImages(String regionName) {
		List<Image> images = new ArrayList<>();
		try {
			for (com.albelor.ws.cloud.Image wsImage : endpoint.getImages(regionName, Collections.<Filter>emptyList())) {
				Image image = new Image();
				image.setImageId(wsImage.getImageId());
				image.setName(wsImage.getName());
				images.add(image);
			}
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		return images;
	}

	@Override
	public List<String> getServiceNames() {
		try {
			// Unlike the other methods, this returns the endpoint's list itself rather than
			// building a new one.
			return endpoint.getAllServiceName();
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}
}
