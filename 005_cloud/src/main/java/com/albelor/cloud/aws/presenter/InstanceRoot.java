/*
 * Keeps the list of Instance models for one Region and keeps it in step with the cloud service.
 * The list is loaded lazily: getInstancesList calls update when the list is missing. update takes
 * a cached CloudInstance array if one exists, or otherwise asks the CloudEndpoint for the region's
 * instances, and then hands the result to internalUpdate. On the first load internalUpdate builds
 * the list; on later loads it reconciles the list and fires removed and added events. The create,
 * restore, delete and unregister operations load the list first, call the endpoint, then apply the
 * same change locally and fire the matching event.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.cloud.aws.resources.GroupIdentifier;
import com.albelor.cloud.aws.resources.Tag;
import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudInstance;
import com.albelor.ws.cloud.RestoreInstanceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class InstanceRoot extends Element implements IInstanceRoot {

	private Region region;
	/**
	 * Null until the first load; isInitialized reads this field, so it must stay null until a
	 * complete list can be assigned.
	 */
	private List<Instance> instances;
	
	public InstanceRoot(Region region) {
		this.region = region;
	}
	
	@Override
	public void update() throws CloudModelException {
		// The cache entry is keyed by this object, so only a value stored for this root is reused.
		CloudInstance[] cloudInstanceArray = CacheService.getSingleton().get(this, CloudInstance[].class);
		List<CloudInstance> cloudInstances = Collections.emptyList();
		if(cloudInstanceArray == null) {
			try {
				CloudEndpoint endpoint = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
				cloudInstances = endpoint.getInstancesByRegion(getRegion().getRegionName());
			} catch (Exception e) {
				throw new CloudModelException(e);
			}
		} else {
			cloudInstances = Arrays.asList(cloudInstanceArray);
			//同一制御内の再更新かもしれないので、ここで削除しておく。次回以降は、必ず最新の値を取得する。
			CacheService.getSingleton().remove(this);
		}
		// The list is rebuilt or reconciled before super.update runs, so the parent step sees the
		// new instances.
		internalUpdate(cloudInstances);
		super.update();
	}

	public void internalUpdate(List<CloudInstance> cloudInstances)
			throws CloudModelException {
		// Reconcile path. Example: local A and B, fetched B and C; B is updated in place, A is
		// removed with a removed event, and C is created with an added event.
		if(isInitialized()) {
			//一対多の対応を考えるため、一対一で対応付いた場合は、対応付いたinstanceあるいはcloudInstanceを削除していく。一対多の場合は削除していかない。
			List<Instance> instancesTemp = new ArrayList<>(instances);
			List<CloudInstance> cloudInstancesTemp = new ArrayList<>(cloudInstances);
			for(Iterator<CloudInstance> cloudInstancesIter = cloudInstancesTemp.iterator(); cloudInstancesIter.hasNext(); ) {
				CloudInstance ci = cloudInstancesIter.next();
				for(Iterator<Instance> instancesIter = instancesTemp.iterator(); instancesIter.hasNext(); ) {
					Instance i = instancesIter.next();
					// A match needs the same region name and the same instance id; the break stops
					// a cloud instance from updating more than one local instance.
					if(ci.getRegion().equals(i.getRegion().getRegionName()) && ci.getInstanceId().equals(i.getInstanceId())) {
						i.internalUpdate(ci);
						instancesIter.remove();
						cloudInstancesIter.remove();
						break;
					}
				}
			}
			// Whatever stays in instancesTemp had no match in the fetched data, so it is dropped
			// from the live list.
			for(Instance i : instancesTemp) {
				getInstancesList().remove(i);
				fireElementRemoved(IInstanceRoot.p2.instances, i);
			}
			for(CloudInstance ci : cloudInstancesTemp) {
				Instance newInstance = Instance.createInstance(this, ci);
				getInstancesList().add(newInstance);
				fireElementAdded(IInstanceRoot.p2.instances, newInstance);
			}
		} else {
			// First-load path fires no events. The list is built in a local variable and assigned
			// only at the end, so if createInstance throws, instances stays null and the next call
			// tries again.
			List<Instance> tempInstances = new ArrayList<Instance>();
			for (CloudInstance instance : cloudInstances) {
				tempInstances.add(Instance.createInstance(this, instance));
			}
			this.instances = tempInstances;
		}
	}

	@Override
	public Region getRegion() {
		return region;
	}

	@Override
	public Instance[] getInstances() {
		// Returns a new array, so callers cannot change the internal list through it.
		return getInstancesList().toArray(new Instance[0]);
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return region.getCloudResourceManager();
	}

	@Override
	public IInstance createInstance(CreateInstanceRequest request) {
		// Loads the list before the remote call. If the list were first loaded at the add below, a
		// fresh fetch could already hold the new instance, and the add would put it in twice.
		if (!isInitialized())
			getInstancesList();
		
		com.albelor.ws.cloud.CreateInstanceRequest cir = new com.albelor.ws.cloud.CreateInstanceRequest();

		cir.setNodeDetail(new com.albelor.ws.cloud.NodeDetail());
		cir.setInstanceDetail(new com.albelor.ws.cloud.InstanceDetail());
		cir.getNodeDetail().setFacilityId(request.facilityId);
		cir.getNodeDetail().setFacilityName(request.facilityName);
		cir.getNodeDetail().setNodeName(request.nodeName);
		cir.getNodeDetail().setDescription(request.description);
		cir.getNodeDetail().setReplaceNode(request.replaceNode);
		
		cir.setRegion(getRegion().getRegionName());
		cir.setImageId(request.image.getImageId());
		// Availability zone and subnet are optional and are sent as null when they are absent.
		cir.setAvailabilityZone(request.availabilityZone != null ? request.availabilityZone.getZoneName() : null);
		cir.setSubnetId(request.subnet != null ? request.subnet.getSubnetId() : null);

		cir.getInstanceDetail().setInstanceType(request.instanceType);
		cir.getInstanceDetail().setKeyName(request.keyName);
		cir.getInstanceDetail().setInstanceInitiatedShutdownBehavior(request.instanceInitiatedShutdownBehavior);
		cir.getInstanceDetail().setDisableApiTermination(request.disableApiTermination);
		cir.getInstanceDetail().setEbsOptimized(request.ebsOptimized);
		cir.getInstanceDetail().setMonitoring(request.monitoring);
		for (GroupIdentifier gi : request.securityGroups) {
			cir.getInstanceDetail().getSecurityGroupIds().add(gi.getGroupId());
		}
		for(Tag tag : request.tags) {
			com.albelor.ws.cloud.Tag t = new com.albelor.ws.cloud.Tag();
			t.setName(tag.name);
			t.setValue(tag.value);
			cir.getInstanceDetail().getTags().add(t);
		}

		if (request.rootBlockDevice != null) {
			com.albelor.ws.cloud.EbsBlockDevice device = new com.albelor.ws.cloud.EbsBlockDevice();
			device.setVolumeSize(request.rootBlockDevice.volumeSize);
			device.setIops(request.rootBlockDevice.iops);
			device.setDeleteOnTermination(request.rootBlockDevice.deleteOnTermination);
			device.setVolumeType(request.rootBlockDevice.volumeType);
			cir.getInstanceDetail().setRootBlockDevice(device);
		}

		// The local list changes only after the endpoint returns the created instance; any failure
		// is wrapped, and the model is left as it was.
		try {
			CloudEndpoint endpoint = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
			CloudInstance cloudInstance = endpoint.addInstance(cir);
			Instance newInstance = Instance.createInstance(this, cloudInstance);
			getInstancesList().add(newInstance);
			fireElementAdded(IInstanceRoot.p2.instances, newInstance);
			return newInstance;
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	@Override
	public IInstance createInstance(CreateInstanceRequest request, String templateId,
			List<TemplateJobsArgument> arguments) {
		if (!isInitialized())
			getInstancesList();
		
		com.albelor.ws.cloud.CreateInstanceByTemplateRequest cloudRequest = new com.albelor.ws.cloud.CreateInstanceByTemplateRequest();

		cloudRequest.setNodeDetail(new com.albelor.ws.cloud.NodeDetail());
		cloudRequest.setInstanceDetail(new com.albelor.ws.cloud.InstanceDetail());
		cloudRequest.getNodeDetail().setFacilityId(request.facilityId);
		cloudRequest.getNodeDetail().setFacilityName(request.facilityName);
		cloudRequest.getNodeDetail().setNodeName(request.nodeName);
		cloudRequest.getNodeDetail().setDescription(request.description);
		cloudRequest.getNodeDetail().setReplaceNode(request.replaceNode);

		cloudRequest.setAvailabilityZone(request.availabilityZone != null ? request.availabilityZone.getZoneName() : null);
		cloudRequest.setSubnetId(request.subnet != null ? request.subnet.getSubnetId() : null);

		cloudRequest.getInstanceDetail().setInstanceType(request.instanceType);
		cloudRequest.getInstanceDetail().setKeyName(request.keyName);
		cloudRequest.getInstanceDetail().setInstanceInitiatedShutdownBehavior(request.instanceInitiatedShutdownBehavior);
		cloudRequest.getInstanceDetail().setDisableApiTermination(request.disableApiTermination);
		cloudRequest.getInstanceDetail().setEbsOptimized(request.ebsOptimized);
		cloudRequest.getInstanceDetail().setMonitoring(request.monitoring);
		for (GroupIdentifier gi : request.securityGroups) {
			cloudRequest.getInstanceDetail().getSecurityGroupIds().add(gi.getGroupId());
		}
		for(Tag tag : request.tags) {
			com.albelor.ws.cloud.Tag t = new com.albelor.ws.cloud.Tag();
			t.setName(tag.name);
			t.setValue(tag.value);
			cloudRequest.getInstanceDetail().getTags().add(t);
		}

		if (request.rootBlockDevice != null) {
			com.albelor.ws.cloud.EbsBlockDevice device = new com.albelor.ws.cloud.EbsBlockDevice();
			device.setVolumeSize(request.rootBlockDevice.volumeSize);
			device.setIops(request.rootBlockDevice.iops);
			device.setDeleteOnTermination(request.rootBlockDevice.deleteOnTermination);
			device.setVolumeType(request.rootBlockDevice.volumeType);
			cloudRequest.getInstanceDetail().setRootBlockDevice(device);
		}
		cloudRequest.setTemplateId(templateId);
		List<com.albelor.ws.cloud.TemplateJobsArgument> cloudArguments = cloudRequest.getArguments();
		if (arguments != null) {
			for (TemplateJobsArgument argument : arguments) {
				com.albelor.ws.cloud.TemplateJobsArgument cloudArgument = new com.albelor.ws.cloud.TemplateJobsArgument();
				cloudArgument.setJobId(argument.getJobId());
				cloudArgument.setArg(argument.getArg());
				cloudArguments.add(cloudArgument);
			}

		}
		try {
			CloudEndpoint endpoint = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
			CloudInstance cloudInstance = endpoint.addInstanceByTemplate(cloudRequest);
			Instance newInstance = Instance.createInstance(this, cloudInstance);
			getInstancesList().add(newInstance);
			fireElementAdded(IInstanceRoot.p2.instances, newInstance);
			return newInstance;
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	@Override
	public void deleteInstance(String instanceId) {
		if (!isInitialized())
			getInstancesList();
		
		try {
			CloudEndpoint ce = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
			ce.removeInstance(getRegion().getRegionName(), instanceId);
			for (Instance instance : getInstancesList()) {
				if (instanceId.equals(instance.getInstanceId())) {
					getInstancesList().remove(instance);
					fireElementRemoved(IInstanceRoot.p2.instances, instance);
					// Leaving the loop right after the remove avoids a
					// ConcurrentModificationException from going on with the for-each.
					break;
				}
			}
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}
	
	@Override
	public void unregistNode(String instanceId) {
		if (!isInitialized())
			getInstancesList();
		
		try {
			CloudEndpoint ce = getCloudResourceManager().getEndpoint(CloudEndpoint.class);
			ce.unregistNode(getRegion().getRegionName(), instanceId);
			for (Instance instance : getInstancesList()) {
				if (instanceId.equals(instance.getInstanceId())) {
					getInstancesList().remove(instance);
					fireElementRemoved(IInstanceRoot.p2.instances, instance);
					break;
				}
			}
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	public boolean isInitialized() {
		return instances != null;
	}

	/**
	 * Private access point for the list: it triggers a full update when the list is missing, so it
	 * can throw CloudModelException.
	 */
	private List<Instance> getInstancesList() {
		if (!isInitialized())
			update();
		
		return instances;
	}

	@Override
	public Instance restore(CreateInstanceRequest request) {
		if (!isInitialized())
			getInstancesList();

		CloudEndpoint coudEndpoint = getCloudResourceManager().getEndpoint(CloudEndpoint.class);

		RestoreInstanceRequest wsRequest = new RestoreInstanceRequest();

		wsRequest.setNodeDetail(new com.albelor.ws.cloud.NodeDetail());
		wsRequest.getNodeDetail().setFacilityId(request.facilityId);
		wsRequest.getNodeDetail().setFacilityName(request.facilityName);
		wsRequest.getNodeDetail().setNodeName(request.nodeName);
		wsRequest.getNodeDetail().setDescription(request.description);
		wsRequest.getNodeDetail().setReplaceNode(request.replaceNode);

		wsRequest.setInstanceDetail(new com.albelor.ws.cloud.InstanceDetail());
		wsRequest.getInstanceDetail().setInstanceType(request.instanceType);
		wsRequest.getInstanceDetail().setKeyName(request.keyName);
		wsRequest.getInstanceDetail().setDisableApiTermination(request.disableApiTermination);
		wsRequest.getInstanceDetail().setEbsOptimized(request.ebsOptimized);
		wsRequest.getInstanceDetail().setInstanceInitiatedShutdownBehavior(request.instanceInitiatedShutdownBehavior);
		wsRequest.getInstanceDetail().setMonitoring(request.monitoring);
		for (GroupIdentifier gi : request.securityGroups) {
			wsRequest.getInstanceDetail().getSecurityGroupIds().add(gi.getGroupId());
		}

		if(request.rootBlockDevice != null){
			com.albelor.ws.cloud.EbsBlockDevice device = new com.albelor.ws.cloud.EbsBlockDevice();
			device.setDeleteOnTermination(request.rootBlockDevice != null ? request.rootBlockDevice.deleteOnTermination : null);
			device.setIops(request.rootBlockDevice != null ? request.rootBlockDevice.iops : null);
			device.setVolumeSize(request.rootBlockDevice != null ? request.rootBlockDevice.volumeSize : null);
			device.setVolumeType(request.rootBlockDevice != null ? request.rootBlockDevice.volumeType : null);
			wsRequest.getInstanceDetail().setRootBlockDevice(device);
		}

		wsRequest.setRegion(getRegion().getRegionName());
		wsRequest.setAvailabilityZone(request.availabilityZone != null ? request.availabilityZone.getZoneName() : null);
		wsRequest.setSubnetId(request.subnet != null ? request.subnet.getSubnetId() : null);
		wsRequest.setImageId(request.image != null ? request.image.getImageId() : null);
		try {
			// On success the restored instance goes into the list like a created one, with an
			// added event.
			CloudInstance cloudInstance = coudEndpoint.restoreInstance(wsRequest);
			Instance newInstance = Instance.createInstance(this, cloudInstance);
			getInstancesList().add(newInstance);
			fireElementAdded(IInstanceRoot.p2.instances, newInstance);
			return newInstance;
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

}
