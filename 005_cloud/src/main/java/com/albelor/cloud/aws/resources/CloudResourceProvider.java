package com.albelor.cloud.aws.resources;

import java.util.List;

/**
 * What the dialogs offer for a region: key pair names, availability zones, subnets and images; and
 * the services a billing alarm can watch.
 */
public interface CloudResourceProvider {
	public List<String> getKeyNames(String regionName);
	public List<AvailabilityZone> getAvailabilityZones(String regionName);
	public List<Subnet> getSubnetsByRegion(String regionName);
	public List<Image> getImages(String regionName);
	public List<String> getServiceNames();
}
