/*
 * Declares the instance operations: creating, backing up, restoring, starting, stopping,
 * refreshing and removing instances, registering nodes, listing images and managing load balancer
 * membership. It also holds the two result types returned by the refresh methods. UpdateResult
 * pairs one IResourceManagement.Instance with its stored CloudInstanceDao. UpdateAllResult sorts
 * many such pairs into three groups: both, onlyAws and onlyCloud. Both types turn their contents
 * into CloudInstance beans by getting ICloudServiceOperator from ObjectRegistryService, reading
 * each DAO's cloud type id from its service and looking up the facility name, and both wrap any
 * failure in InternalManagerError.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.Filter;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudService;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceBackupRequest2;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.LoadBalancer;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.dao.CloudInstanceDao;
import com.albelor.cloud.registry.ObjectRegistryService;
import com.albelor.cloud.util.HinemosUtil;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public interface IInstanceOperator extends IResourceOperatorBase {
	/**
	 * The three switches are set in one call, so changing one means passing the current values of
	 * the other two.
	 */
	void setFlags(boolean automakeInstancePublic, boolean automakeAccount, boolean invokeRegisterToLoadbalancer);
	
	CloudInstance createInstance(CreateInstanceRequest request) throws CloudManagerFault, InvalidRole;
	CloudInstance createInstanceByTemplate(CreateInstanceByTemplateRequest request) throws CloudManagerFault, InvalidRole;
	CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request) throws CloudManagerFault, InvalidRole;
	CloudInstanceBackup createInstanceBackup2(CreateInstanceBackupRequest2 request) throws CloudManagerFault, InvalidRole;
	CloudInstance restoreInstance(RestoreInstanceRequest request) throws CloudManagerFault, InvalidRole;
	void removeInstance(String instanceId) throws CloudManagerFault;
	void removeInstanceBackup(String instanceBackupId) throws CloudManagerFault;
	
	InstanceStateChange startInstance(StartInstanceRequest request) throws CloudManagerFault;
	InstanceStateChange stopInstance(StopInstanceRequest request) throws CloudManagerFault;
	UpdateResult updateInstance(String instanceId) throws CloudManagerFault, InvalidRole;
	UpdateAllResult updateAllInstance() throws CloudManagerFault, InvalidRole;
	CloudInstance registNode(RegistNodeRequest request) throws CloudManagerFault, InvalidRole;
	void unregistNode(String facilityId) throws CloudManagerFault, InvalidRole;
	
	CloudInstance getInstance(String instanceId) throws CloudManagerFault, InvalidRole;
	CloudInstance getInstanceByFacilityId(String facilityId) throws CloudManagerFault, InvalidRole;
	List<CloudInstance> getAllInstances() throws CloudManagerFault, InvalidRole;
	
	CloudInstanceBackup getInstanceBackup(String instanceBackupId) throws CloudManagerFault;
	List<CloudInstanceBackup> getAllInstanceBackup() throws CloudManagerFault;
	void updateAllInstanceBackup() throws CloudManagerFault, InvalidRole;
	List<CloudInstanceBackup> getInstanceBackupByInstanceId(String instanceId) throws CloudManagerFault;
	
	List<Image> getImagesWithFilter(List<Filter> filter) throws CloudManagerFault, InvalidUserPass, InvalidRole;
	
	List<LoadBalancer> getLoadBalancers() throws CloudManagerFault;
	void registerInstanceToLoadBalancer(String facilityId, String instanceId) throws CloudManagerFault;
	void unregisterInstanceToLoadBalancer(String facilityId, String instanceId) throws CloudManagerFault;
	
	static class UpdateAllResult {
		/**
		 * Pairs an IResourceManagement.Instance with its CloudInstanceDao. Its fields are public
		 * and reassignable, unlike the outer result's lists.
		 */
		public static class InstanceMapping {
			public IResourceManagement.Instance instance;
			public CloudInstanceDao cloudInstance;
			
			public InstanceMapping(IResourceManagement.Instance instance, CloudInstanceDao cloudInstance) {
				this.instance = instance;
				this.cloudInstance = cloudInstance;
			}
		}
		
		public final List<InstanceMapping> both;
		public final List<InstanceMapping> onlyAws;
		public final List<CloudInstanceDao> onlyCloud;
		
		public UpdateAllResult(List<InstanceMapping> both, List<InstanceMapping> onlyAws, List<CloudInstanceDao> onlyCloud) {
			// Collections.unmodifiableList returns read-only views, not copies. Callers cannot
			// change the groups through these fields, but later changes to the lists passed in
			// still show through. A null argument throws NullPointerException here.
			this.both = Collections.unmodifiableList(both);
			this.onlyAws = Collections.unmodifiableList(onlyAws);
			this.onlyCloud = Collections.unmodifiableList(onlyCloud);
		}
		
		/**
		 * Builds beans in a fixed order: every both entry, then every onlyAws entry, then every
		 * onlyCloud entry. For example, 2, 1 and 3 entries give 6 beans in that order. The first
		 * two groups use the constructor that takes the IResourceManagement.Instance; onlyCloud
		 * entries have none and use the three-argument constructor.
		 */
		public List<CloudInstance> getCloudInstances() {
			try {
				Logger logger = Logger.getLogger(UpdateAllResult.class);
				List<CloudInstance> cloudInstaces = new ArrayList<>();
				
				for (InstanceMapping mapping : both) {
					// The operator is fetched from the registry again for each entry. The service
					// lookup supplies the cloud type id that the CloudInstance constructor needs.
					ICloudServiceOperator operator = (ICloudServiceOperator)ObjectRegistryService.registry().get(ICloudServiceOperator.class);
					CloudService service = operator.findCloudService(mapping.cloudInstance.getCloudServiceId());
					cloudInstaces.add(new CloudInstance(
							mapping.cloudInstance, service.getCloudTypeId(),
							mapping.instance, HinemosUtil.getFacilityName(mapping.cloudInstance.getFacilityId())));

					logger.debug("Both : facilityId=" + mapping.cloudInstance.getFacilityId()
					+ ", instanceId=" + mapping.cloudInstance.getInstanceId());
				}
				for (InstanceMapping mapping : onlyAws) {
					ICloudServiceOperator operator = (ICloudServiceOperator)ObjectRegistryService.registry().get(ICloudServiceOperator.class);
					// As in the both loop, the service id and facility id are read from
					// mapping.cloudInstance, so each onlyAws mapping has to carry a DAO.
					CloudService service = operator.findCloudService(mapping.cloudInstance.getCloudServiceId());
					cloudInstaces.add(new CloudInstance(
							mapping.cloudInstance, service.getCloudTypeId(),
							mapping.instance, HinemosUtil.getFacilityName(mapping.cloudInstance.getFacilityId())));

					logger.debug("AWS : instanceId=" + mapping.cloudInstance.getInstanceId());
				}
				for (CloudInstanceDao ci : onlyCloud) {
					ICloudServiceOperator operator = (ICloudServiceOperator)ObjectRegistryService.registry().get(ICloudServiceOperator.class);
					CloudService service = operator.findCloudService(ci.getCloudServiceId());
					cloudInstaces.add(new CloudInstance(
							ci, service.getCloudTypeId(),
							HinemosUtil.getFacilityName(ci.getFacilityId())));
					logger.debug("Cloud : facilityId=" + ci.getFacilityId() + ", instanceId=" + ci.getInstanceId());
				}
				
				return cloudInstaces;
			} catch (Exception e) {
				throw new InternalManagerError(e);
			}
		}
	}
	
	/**
	 * Returned by updateInstance; getCloudInstance handles either field being null.
	 */
	static class UpdateResult {
		public final IResourceManagement.Instance awsInstance;
		public final CloudInstanceDao cloudInstance;
		
		public UpdateResult(IResourceManagement.Instance awsInstance, CloudInstanceDao cloudInstance) {
			this.awsInstance = awsInstance;
			this.cloudInstance = cloudInstance;
		}
		
		public CloudInstance getCloudInstance() {
			// Without a DAO there is nothing to convert, so null is returned even when awsInstance
			// is set.
			if (cloudInstance != null) {
				try {
					ICloudServiceOperator operator = (ICloudServiceOperator)ObjectRegistryService.registry().get(ICloudServiceOperator.class);
					CloudService service = operator.findCloudService(cloudInstance.getCloudServiceId());
					// When both parts are present, the bean includes the
					// IResourceManagement.Instance. When only the DAO is present, the bean is
					// built from stored data and the facility name alone.
					if (awsInstance != null) {
						return new CloudInstance(
								cloudInstance, service.getCloudTypeId(),
								awsInstance, HinemosUtil.getFacilityName(cloudInstance.getFacilityId()));
					} else {
						return new CloudInstance(
								cloudInstance, service.getCloudTypeId(),
								HinemosUtil.getFacilityName(cloudInstance.getFacilityId()));
					}
				} catch (Exception e) {
					// Checked exceptions from the lookups are rethrown unchecked because this
					// method declares none.
					throw new InternalManagerError(e);
				}
			}
			
			return null;
		}
	}
}
