/*
 * Maps the generic resource-management calls onto the classic Azure service-management SDK. Each
 * method that reaches Azure builds a fresh Configuration from the credential's access and secret
 * keys and creates the compute, storage, management or blob clients it needs, so
 * setAccessDestination has to run first. New instances are only recorded in the
 * AzurePendingInstances registry under region name and access key, and instance lookups merge that
 * registry with roles found in cloud-service deployments. Deleting, starting, stopping and
 * detaching go through operation objects that either execute at once or are queued on
 * AzureAsyncExecution, depending on the azure_api_mode option. Storage backups are snapshots of a
 * disk's VHD blob, and an instance backup is an OS image made from a copy of the OS disk snapshot.
 */
package com.albelor.cloud.azure.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.Filter;
import com.albelor.cloud.ICloudContext;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.azure.AzureOptionPropertyConstants;
import com.albelor.cloud.azure.bean.AzurePendingInstances;
import com.albelor.cloud.azure.bean.AzurePendingStartInstance;
import com.albelor.cloud.azure.bean.AzurePendingStopInstance;
import com.albelor.cloud.azure.util.AzureConstants;
import com.albelor.cloud.azure.util.AzureUtil;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.PlatformKind;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StorageAttachmentStateKind;
import com.albelor.cloud.bean.StorageStateKind;
import com.albelor.cloud.bean.Tag;
import com.albelor.cloud.bean.Zone;
import com.albelor.cloud.dao.CloudInstanceDao;
import com.albelor.cloud.dao.CloudStorageBackupDao;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.Transactional;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.core.OperationStatus;
import com.microsoft.windowsazure.core.OperationStatusResponse;
import com.microsoft.windowsazure.exception.ServiceException;
import com.microsoft.windowsazure.management.AffinityGroupOperations;
import com.microsoft.windowsazure.management.ManagementClient;
import com.microsoft.windowsazure.management.ManagementService;
import com.microsoft.windowsazure.management.compute.ComputeManagementClient;
import com.microsoft.windowsazure.management.compute.ComputeManagementService;
import com.microsoft.windowsazure.management.compute.DeploymentOperations;
import com.microsoft.windowsazure.management.compute.HostedServiceOperations;
import com.microsoft.windowsazure.management.compute.VirtualMachineOSImageOperations;
import com.microsoft.windowsazure.management.compute.models.DataVirtualHardDisk;
import com.microsoft.windowsazure.management.compute.models.DeploymentGetResponse;
import com.microsoft.windowsazure.management.compute.models.DeploymentSlot;
import com.microsoft.windowsazure.management.compute.models.HostedServiceListResponse;
import com.microsoft.windowsazure.management.compute.models.Role;
import com.microsoft.windowsazure.management.compute.models.RoleInstance;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskGetResponse;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskListResponse;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineOSImageCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineOSImageCreateResponse;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineOSImageListResponse;
import com.microsoft.windowsazure.management.models.AffinityGroupListResponse;
import com.microsoft.windowsazure.management.storage.StorageAccountOperations;
import com.microsoft.windowsazure.management.storage.StorageManagementClient;
import com.microsoft.windowsazure.management.storage.StorageManagementService;
import com.microsoft.windowsazure.management.storage.models.StorageAccount;
import com.microsoft.windowsazure.management.storage.models.StorageAccountListResponse;
import com.microsoft.windowsazure.services.blob.BlobContract;
import com.microsoft.windowsazure.services.blob.BlobService;
import com.microsoft.windowsazure.services.blob.models.CreateBlobOptions;
import com.microsoft.windowsazure.services.blob.models.GetBlobResult;
import com.microsoft.windowsazure.services.blob.models.ListContainersOptions;
import com.microsoft.windowsazure.services.blob.models.ListContainersResult;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.persistence.Query;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * The class-level transaction type is Supported; the only database work in this class is the two
 * DAO lookups near the end, which query through the session's entity manager.
 */
@Transactional(Transactional.TransactionType.Supported)

public class AzureResourceManagement implements IResourceManagement, AzureConstants {

	/**
	 * RT_Instance is put on every instance built by convertInstance and RT_Storage on every
	 * Storage built by createStorage and convertStorage.
	 */
	public static String RT_Instance = "AZURE";
	public static String RT_Image = "AZURE_Template";
	public static String RT_Storage = "AZURE_Volume";
	public static String RT_Snapshot = "AZURE_Snapshot";
	public static String RT_LoadBalancer = "LBA";
	public static String RT_InstanceBackup = "InstanceBackup";
	public static String RT_StorageBackup = "StorageBackup";

	/** Region */
	private IRegion region;
	/** Credentials */
	private ICredential credential;
	/** Store of information that is stored temporarily during processing */
	private IStore store;

	/**
	 * Only stores the two references, with no check and no connection; a null region or credential
	 * shows up later, when a method calls getRegion().getName() or builds a configuration.
	 */
	@Override
	public void setAccessDestination(ICredential credential, IRegion region) {
		this.region = region;
		this.credential = credential;
	}

	@Override
	public void setStore(IStore store) {
		this.store = store;
	}

	@Override
	public ICredential getCledential() {
		return credential;
	}

	@Override
	public IRegion getRegion() {
		return region;
	}

	/**
	 * Nothing is held open between calls: each method creates its own SDK clients from a new
	 * Configuration and drops them when it returns.
	 */
	@Override
	public void disconnect() {
	}
	
	/**
	 * No virtual machine is created in Azure here. The method fills an Instance from its arguments
	 * and tags, marks it pending and registers that object in AzurePendingInstances under the
	 * region name and access key, where getInstance and getInstances return it alongside the roles
	 * they read from Azure.
	 */
	@Override
	public Instance createInstance(String id, String name, String flavor,
			String imageId, String zone,String instanceDetail, List<Tag> tags)
			throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		logger.info("Create Instance start");
		logger.info("Param instanceId:" + id + " instanceName:" + name + " ImageId:" + imageId + " Zone:" + zone);
		
		//dummy instance data
		Instance instance = new Instance();
		instance.setName(name);
		instance.setFlavor(flavor);		
		instance.setImageId(imageId);
		instance.setZone(zone);
		instance.setTags(tags);
		//extract tags
		for (Tag tag : tags) {
			logger.info("Tag key:" + tag.getKey() + " Value:" + tag.getValue());
				// Tag keys are matched case-sensitively. For PlatForm, a value of "Linux" in any
				// case gives linux, and every other value, even "other", gives windows.
				if (tag.getKey().equals("PlatForm")) {
					instance.setPlatform(tag.getValue().toLowerCase().equals("linux") ? PlatformKind.linux
							: PlatformKind.windows);
				}else{
					// NodeName sets both host name and instance id; getInstance finds a pending
					// entry only through this id, so an instance created without a NodeName tag
					// keeps an unset id.
					if(tag.getKey().equals("NodeName")){
						instance.setHostName(tag.getValue());
						// set node name to instance id
						instance.setInstanceId(tag.getValue());
					}
				}
			}
		// The pending state is set last, after the tags, and the same object is handed to the
		// registry and returned to the caller.
		instance.setState(InstanceStateKind.pending);
		AzurePendingInstances cond = AzurePendingInstances
				.getInstance();
		cond.addAzureInstance(instance, getRegion().getName(),
				getCledential().getAccessKey());
		logger.info("Create Instance end");
		return instance;
	}
  
	/***************************************************************************
	 * azure sdk for java class configuration
	 **************************************************************************/
	private Configuration getConfiguration() throws Exception{
		// A new Configuration is built on every call from the credential's access key and secret
		// key; AzureUtil decides how the two keys are turned into SDK settings.
		Configuration config = AzureUtil.getConfiguration(getCledential().getAccessKey(), getCledential().getSecretKey());
		return config;
	}		
	
	/**
	 * Wraps the work in an AzureDeleteInstance operation. When azure_api_mode equals "async" in
	 * any case the operation is passed to the AzureAsyncExecution singleton instead of running
	 * execute() here; any other mode runs it inline so its exceptions reach the catch blocks
	 * below.
	 */
	@Override
	public void deleteInstance(String instanceId)
			throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		try {
			logger.info("deleteInstance start: " + instanceId);
			AzureDeleteInstance azureDeleteInstance = new AzureDeleteInstance(getConfiguration(), instanceId);
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
					AzureAsyncExecution.getSingleton().put(azureDeleteInstance);
			}else{
				azureDeleteInstance.execute();
			}
		} catch (ServiceException se) {
			// A ServiceException keeps its Azure error code in the fault; any other exception,
			// including one from building the configuration, is wrapped with its message only.
			logger.error("deleteInstance: " + instanceId + " (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("deleteInstance: " + instanceId + " " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("deleteInstance end: " + instanceId);
		}
	};

	/**
	 * Both patterns come from option properties and must match the whole OS string, ignoring case.
	 * The Windows pattern is tried first, so a string matching both patterns gives windows, and
	 * one matching neither gives other. The patterns are compiled again on each call.
	 */
	protected static PlatformKind getOSType(String ostype) {
		if (Pattern.compile(AzureOptionPropertyConstants.azure_os_win_pattern.value(), Pattern.CASE_INSENSITIVE).matcher(ostype).matches()) {
			return PlatformKind.windows;
		}
		if (Pattern.compile(AzureOptionPropertyConstants.azure_os_linux_pattern.value(), Pattern.CASE_INSENSITIVE).matcher(ostype).matches()) {
			return PlatformKind.linux;
		}
		return PlatformKind.other;
	}

	/**
	 * Looks in the pending registry first and only queries Azure when no pending entry has this
	 * id. Unlike getInstances, the Azure search does not filter services by location: it reads the
	 * zone stored in the instance's database record and searches only the cloud service of that
	 * name.
	 */
	@Override
	public Instance getInstance(String instanceId) throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		Instance instance = null;
		try {
			// A null id is not looked up at all; it yields a fresh Instance in terminated state.
			if (instanceId != null) {
				logger.debug("getting Instance: " + getRegion().getName() + " " + instanceId);
				AzurePendingInstances cond = AzurePendingInstances.getInstance();
				for (Instance pendingInstance : cond.getAzureInstances(getRegion().getName(),
						getCledential().getAccessKey())) {
					// The loop does not stop on a match, so if several pending entries share the
					// id the last one is used.
					if(pendingInstance.getInstanceId().equals(instanceId)){
					instance = pendingInstance;
					}
				}
				// Only reached with no pending match; the empty Instance created here is what gets
				// returned if no deployment holds the role.
				if(instance == null){
					instance = new Instance();
					// parse From Instance State
					List<String> instanceIds = new ArrayList<String>();
					instanceIds.add(instanceId);
					// The database record supplies the zone, that is the cloud service name,
					// compared below with each hosted service name; getInstanceDAO returns null
					// when no record matches or the query fails.
					CloudInstanceDao dao = this.getInstanceDAO(instanceId);
					//create SDK client object
					Configuration config = getConfiguration();
					ComputeManagementClient computeManagementClient = ComputeManagementService
						.create(config);
	
					DeploymentOperations deploymentOperations = computeManagementClient
							.getDeploymentsOperations();
					// search CloudService(Facility)
					for (HostedServiceListResponse.HostedService hostService : computeManagementClient
							.getHostedServicesOperations().list().getHostedServices()) {
						if (hostService.getServiceName().equals(dao.getZone())) {
							// Each deployment slot from AzureUtil is tried in turn. A slot without
							// a deployment answers with error code ResourceNotFound and is
							// skipped; any other service error ends the lookup with a
							// CloudManagerFault carrying that code.
							for (DeploymentSlot slot : AzureUtil
									.getDeploymentSlots()) {
								DeploymentGetResponse deploymentGetResponse = null;
								try {
									deploymentGetResponse = deploymentOperations
											.getBySlot(hostService.getServiceName(),
													slot);
								} catch (ServiceException se) {
									if ("ResourceNotFound".equals(se.getErrorCode())) {
										continue;
									} else {
										logger.error("getInstances: (" + se.getErrorCode() + ") "
												+ se.getMessage());
										throw new CloudManagerFault(se.getMessage(),
												se.getErrorCode(), se);
									}
								}
								// The first role whose name equals instanceId ends the whole
								// search by returning. The result is built from a role instance
								// whose name matches the role's ignoring case; if none matches,
								// the empty Instance created above is returned instead.
								for (Role role : deploymentGetResponse.getRoles()) {
									if(!role.getRoleName().equals(instanceId)){
										continue;
									}
									for (RoleInstance roleinstance : deploymentGetResponse
											.getRoleInstances()) {
										if (roleinstance.getRoleName().equalsIgnoreCase(
												role.getRoleName())) {
											List<Tag> tags = new ArrayList<Tag>();
											instance = convertInstance(hostService,
													role, roleinstance, slot.toString(),
													tags);
										}
									}
									return instance;
								}
							}
						}
					}
				}
				// Reached when a pending entry was found or no deployment of the recorded cloud
				// service held the role.
				logger.debug("Successful in getting Instance: " + getRegion().getName() + " " + instanceId);
			} else {
				instance = new Instance();
				instance.setState(InstanceStateKind.terminated);
			}
		} catch (CloudManagerFault e) {
			// The fault thrown from the slot loop is rethrown unchanged so its Azure error code
			// survives; the generic catch below would otherwise wrap it a second time.
			throw e;
		} catch (Exception e) {
			logger.error("getInstance: " + instanceId + " " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		return instance;
	}

	/**
	 * Calling this with no ids lists every instance of the region, because an empty id list turns
	 * off the id filter in getInstances(List).
	 */
	@Override
	public List<Instance> getInstances(String... instanceIds)
			throws CloudManagerFault {
		return getInstances(Arrays.asList(instanceIds));
	}

	/**
	 * Lists every instance of the region, pending ones included, and keeps the ids whose zone
	 * equals cloudServiceName exactly; for pending instances the zone is the one passed to
	 * createInstance.
	 */
	public List<String> getInstanceByCloudService(String cloudServiceName)
			throws CloudManagerFault {
		List<String> instanceIDs = new ArrayList<String>();

		for (Instance instance : getInstances(new ArrayList<String>())) {
			if (instance.getZone().equals(cloudServiceName)) {
				instanceIDs.add(instance.getInstanceId());
			}
		}
		return instanceIDs;
	}

	/**
	 * Starts with every pending instance of this region and access key, whether or not its id is
	 * in instanceIds, then walks each deployment slot of each cloud service that
	 * AzureUtil.compareLocation places in the region and adds the roles found there. Tags for live
	 * roles are read from metadata on the container that holds the role's OS disk.
	 */
	@Override
	public List<Instance> getInstances(List<String> instanceIds)
			throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		List<Instance> instances = new ArrayList<Instance>();
		try {
			logger.debug("getting Instances: " + getRegion().getName() + (
					instanceIds.isEmpty() ? "" : " " + instanceIds.toString()));

			// parse From Instance State
			AzurePendingInstances cond = AzurePendingInstances.getInstance();
			instances.addAll(cond.getAzureInstances(getRegion().getName(),
					getCledential().getAccessKey()));

			//create SDK client object
			Configuration config = getConfiguration();
			ManagementClient managementClient = ManagementService.create(config);
			ComputeManagementClient computeManagementClient = ComputeManagementService
					.create(config);
			StorageManagementClient storageManagementClient = StorageManagementService
					.create(config);

			HostedServiceOperations hostedServicesOperations = computeManagementClient.getHostedServicesOperations();
			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			DeploymentOperations deploymentOperations = computeManagementClient.getDeploymentsOperations();
			AffinityGroupOperations affinityGroupOperations = managementClient.getAffinityGroupsOperations();

			// The affinity groups are fetched once so compareLocation can relate each service's
			// location to the region without another request per service.
			AffinityGroupListResponse affinityGroupListResponse = affinityGroupOperations.list();
			HostedServiceListResponse hostedServiceListResponse = hostedServicesOperations.list();
			// search CloudService(Facility)
			for (HostedServiceListResponse.HostedService hostService : hostedServiceListResponse.getHostedServices()) {
				if (AzureUtil.compareLocation(getRegion().getName(), hostService.getProperties().getLocation(), affinityGroupListResponse.getAffinityGroups())) {
					for (DeploymentSlot slot : AzureUtil.getDeploymentSlots()) {
						DeploymentGetResponse deploymentGetResponse = null;
						try {
							deploymentGetResponse = deploymentOperations.getBySlot(hostService.getServiceName(), slot);
						} catch (ServiceException se) {
							if ("ResourceNotFound".equals(se.getErrorCode())) {
								continue;
							} else {
								logger.error("getInstances: (" + se.getErrorCode() + ") " + se.getMessage());
								throw new CloudManagerFault(se.getMessage(),
										se.getErrorCode(), se);
							}
						}
						for (Role role : deploymentGetResponse.getRoles()) {
							for (RoleInstance roleinstance : deploymentGetResponse.getRoleInstances()) {
								// The id filter applies only when the list is not empty, and it
								// compares role names exactly; for ids [vm1], role instance vm1 is
								// kept and vm2 is skipped.
								if(!instanceIds.isEmpty() && !instanceIds.contains(roleinstance.getRoleName())){
									continue;
								}
								if (roleinstance.getRoleName().equalsIgnoreCase(role.getRoleName())) {
									logger.debug("getInstances() : roleinstance.getRoleName() = " + roleinstance.getRoleName() + ", role.getRoleName() = " + role.getRoleName());
									// A role that is already held as a pending instance is skipped
									// entirely, so the pending entry added at the start stands for
									// it and no blob metadata is read for it.
									if (!cond.isExist(role.getRoleName(),getRegion().getName(),getCledential().getAccessKey())) {
										// create custom filter logger object
										AzureUtil.AzureServiceRequestFilter request = new AzureUtil.AzureServiceRequestFilter();
										AzureUtil.AzureServiceResponseFilter response = new AzureUtil.AzureServiceResponseFilter();
										//create Blob service, and get tag(blob)
										String storageAccountName = AzureUtil.getStorageAccountNameFromVHD(role.getOSVirtualHardDisk().getMediaLink().toString());
										// The OS disk's VHD URL yields the storage account and
										// container names; the account's primary key, fetched from
										// the storage API, is needed to open that account's blob
										// service with the custom request and response filters.
										String containerName = AzureUtil.getContainerNameFromVHD(role.getOSVirtualHardDisk().getMediaLink().toString());
										Configuration blobconfig = null;
										blobconfig = AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
										BlobContract blobContract = BlobService
												.create(blobconfig)
												.withRequestFilterLast(request)
												.withResponseFilterLast(response);
										//request->listContainers(with metadata) 
										ListContainersOptions opt = new ListContainersOptions();
										// Without setIncludeMetadata the container listing carries
										// no metadata, and the metadata values are where the
										// instance's tags are stored.
										opt.setIncludeMetadata(true);
										List<ListContainersResult.Container> containers = blobContract.listContainers(opt).getContainers();
										List<Tag> tags = new ArrayList<Tag>();
										for (ListContainersResult.Container container : containers) {
											if (container.getName().equals(containerName)) {
												// Only metadata values are read, never their keys. A
												// value of the form roleName=value becomes one tag
												// under the fixed key set below; for role vm1 the
												// value "vm1=scope42" gives tag value "scope42",
												// while "vm10=x" is ignored because it does not
												// start with "vm1=".
												for (String value : container.getMetadata().values()) {
													if (value.startsWith(role
																	.getRoleName() + "=")) {
														Tag tag = new Tag();
														tag.setKey("hinemosAssignScopeId");
														tag.setValue(value.substring(role.getRoleName().length() + 1));
														tags.add(tag);
													}
												}
											}
										}
										//add instance to instances(list) 
										boolean exist = false;
										for (Instance instance : instances) {
											if (role.getRoleName().equals(instance.getInstanceId())) {
												instance.setTags(tags);
												exist = true;
											}
										}
										// A new Instance is only added when no listed instance
										// already has this role name as its instance id. Otherwise
										// the found tags are put on the existing entry.
										if (!exist) {
											//set instance member field, instance from web api roleinstance
											instances.add(convertInstance(
													hostService, role,
													roleinstance,
													slot.toString(), tags));
										}
									}
								}
							}
						}
					}
				}
			}
			logger.debug("Successful in getting Instances:" + getRegion().getName() + (
					instanceIds.isEmpty() ? "" : " " + instanceIds.toString()));
		} catch (ServiceException se) {
			logger.error("getInstances: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("getInstances: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		return instances;
	}
	/**
	 * Returns an instance from the parameter.
	 * @param hostedService hosted service information
	 * @param role role information
	 * @param roleinstance role instance information
	 * @param slot slot information
	 * @param tags tag information 
	 * @return instance of azure
	 */
	protected Instance convertInstance(HostedServiceListResponse.HostedService hostedService,
			Role role, RoleInstance roleinstance, String slot, List<Tag> tags)
			throws CloudManagerFault {
		//create instance object
		Instance instance = new Instance();
		instance.setResourceType(RT_Instance);
		instance.setInstanceId(role.getRoleName());
		instance.setName(role.getRoleName());
		// The flavor is the slot name, followed by "-" and the affinity group when the service has
		// a non-empty one. Slot Production with group ag1 gives "Production-ag1"; with no
		// properties, a null group or an empty group it is just "Production".
		instance.setFlavor(slot
				+ (hostedService.getProperties() == null ? "" : hostedService
						.getProperties().getAffinityGroup() == null ? ""
						: hostedService.getProperties().getAffinityGroup()
								.equals("") ? "" : "-"
								+ hostedService.getProperties()
										.getAffinityGroup()));
		instance.setZone(hostedService.getServiceName());
		instance.setImageId(role.getOSVirtualHardDisk().getSourceImageName());
		instance.setTags(tags);
		// An empty OS type from the OS disk stops the conversion with InternalManagerError,
		// because the platform below is derived from it.
		if (role.getOSVirtualHardDisk().getOperatingSystem().isEmpty()) {
			throw new InternalManagerError("not found ostype of vm created. vm=" + role.getRoleName());
		}
		instance.setPlatform(getOSType(role.getOSVirtualHardDisk().getOperatingSystem()));
		InstanceStateKind state;
		// Only a power state whose text is "started", ignoring case, counts as running; every
		// other power state is reported as stopped.
		if (roleinstance.getPowerState().toString().toLowerCase().equals("started")) {
			state = InstanceStateKind.running;
		} else {
			state = InstanceStateKind.stopped;
		}
		instance.setState(state);
		//private IP address can be got from roleinstance object
		instance.setIpAddress(roleinstance.getIPAddress() == null ? null :roleinstance.getIPAddress().getHostAddress());
		// The SDK Role object itself is attached as the actual resource. The IP address set just
		// above is null when the role instance reports none, instead of failing.
		instance.setActualResource(role);
		return instance;
	}

	/**
	 * Runs or queues an AzurePendingStartInstance the same way deleteInstance handles its
	 * operation; this operation is also given the access key.
	 */
	@Override
	public InstanceStateChange startInstance(String instanceId) throws CloudManagerFault{
		Logger logger = Logger.getLogger(getClass());
		
		try {
			logger.info("startInstance() start:" + instanceId);
			AzurePendingStartInstance azureStartInstances = new AzurePendingStartInstance(getConfiguration(), instanceId, getCledential().getAccessKey());
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
				AzureAsyncExecution.getSingleton().put(azureStartInstances);
			}else{
				azureStartInstances.execute();
			}
		} catch (ServiceException se) {
			logger.error("startInstance: " + instanceId + " (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(),
					se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("startInstance: " + instanceId + " " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("startInstance() end:" + instanceId);
		}

		// The state change is built without asking Azure: previous and current are both running,
		// and it is returned only when no exception was thrown above, so the real state has to be
		// read through getInstance.
		InstanceStateChange change = new InstanceStateChange();
		change.setPreviousState(InstanceStateKind.running);
		change.setCurrentState(InstanceStateKind.running);
		change.setInstanceId(instanceId);
		return change;
	}
	
	/**
	 * Mirrors startInstance with an AzurePendingStopInstance, which also receives the access key,
	 * and is dispatched by the same azure_api_mode check.
	 */
	@Override
	public InstanceStateChange stopInstance(String instanceId) throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		try {
			logger.info("stopInstance() start:" + instanceId);
			AzurePendingStopInstance azureStopInstance = new AzurePendingStopInstance(getConfiguration(), instanceId, getCledential().getAccessKey());
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
					AzureAsyncExecution.getSingleton().put(azureStopInstance);
			}else{
					azureStopInstance.execute();
			}
		} catch (ServiceException se) {
			logger.error("stopInstance: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("stopInstance: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("stopInstance() end:" + instanceId);
		}

		InstanceStateChange change = new InstanceStateChange();
		// As with starting, the change is fixed rather than read from Azure: shutting_down on both
		// sides.
		change.setPreviousState(InstanceStateKind.shutting_down);
		change.setCurrentState(InstanceStateKind.shutting_down);
		change.setInstanceId(instanceId);
		return change;
	}

	/**
	 * Always returns an empty list.
	 */
	@Override
	public List<String> getInstanceFlavors() throws CloudManagerFault {
		List<String> instanceTypes = new ArrayList<String>();

		return instanceTypes;
	}

	/**
	 * Every hosted service returned by the list call becomes a Zone named after the service, with
	 * no filtering by region, unlike getInstances and getStorages.
	 */
	@Override
	public List<Zone> getZones() throws CloudManagerFault {
		List<Zone> zones = new ArrayList<Zone>();
		Logger logger = Logger.getLogger(getClass());
		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			HostedServiceOperations hostedServicesOperations = computeManagementClient.getHostedServicesOperations();

			HostedServiceListResponse hostedServiceListResponse = hostedServicesOperations.list();

			for (HostedServiceListResponse.HostedService hostedService : hostedServiceListResponse.getHostedServices()) {
				Zone zone = new Zone();
				zone.setName(hostedService.getServiceName());
				zones.add(zone);
			}
		} catch (ServiceException se) {
			logger.error("getZones: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("getZones: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		logger.info("successful in get Cloud Services");
		return zones;
	}

	//Attaching storage to an instance is not supported
	@Override
	public void attachStorage(String instanceId, String storageId, String deviceName)throws CloudManagerFault  {
	}

	/**
	 * Runs AzureDetachStorage for the instance and storage ids, inline or queued according to
	 * azure_api_mode.
	 */
	@Override
	public void detachStorage(String instanceId, String storageId) throws CloudManagerFault {

		Logger logger = Logger.getLogger(getClass());
		try {
			logger.info("detachStorage() start");
			AzureDetachStorage azureDetachStorage = new AzureDetachStorage(getConfiguration(), instanceId, storageId);
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
					AzureAsyncExecution.getSingleton().put(azureDetachStorage);
			}else{
					azureDetachStorage.execute();
			}
		} catch (ServiceException se) {
			logger.error("detachStorage: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("detachStorage: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("detachStorage() end");
		}
	}

	// Write the data disk only
	@Override
	public Storage createStorage(String name, String flavor, int size,
			String snapshotId, String zone, String storageDetail)
			throws CloudManagerFault {
		// Nothing is sent to Azure. The Storage is filled from the arguments, with the name
		// doubling as the storage id, and reported as a data disk in creating state.
		Storage storage = new Storage();
		storage.setName(name);
		storage.setStorageId(name);
		storage.setSize(size);
		storage.setSnapshotId(snapshotId);
		storage.setZone(zone);
		storage.setResourceType(RT_Storage);
		storage.setState(StorageStateKind.creating);
		storage.setFlavor("Data");
		// The attachment carries the storage name in the place where convertStorage passes the
		// using role's name, device "DataDisk", state attached and the current time.
		Storage.StorageAttachment sa = new Storage.StorageAttachment();
		sa= new Storage.StorageAttachment(
				name, "DataDisk",StorageAttachmentStateKind.attached ,new Date());
		storage.setStorageAttachment(sa);
		return storage;
	}

	/**
	 * AzureDeleteStorage also receives the region name; dispatch follows azure_api_mode like the
	 * other operations.
	 */
	@Override
	public void deleteStorage(String storageId) throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		try {
			logger.info("deleteStorage() start");
			AzureDeleteStorage azureDeleteStorage = new AzureDeleteStorage(getConfiguration(), storageId, getRegion().getName());
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
					AzureAsyncExecution.getSingleton().put(azureDeleteStorage);
			}else{
					azureDeleteStorage.execute();
			}
		} catch (ServiceException se) {
			logger.error("deleteStorage: " + storageId + "(" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("deleteStorage: " + storageId + " " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("deleteStorage end: "+ storageId);
		}
	}

	/**
	 * Returns a new empty Storage for any id without contacting Azure; getStorages is the method
	 * that actually reads disks.
	 */
	@Override
	public Storage getStorage(String storageId) throws CloudManagerFault {
		return new Storage();
	}

	/**
	 * As with getInstances, calling this with no ids lists every disk of the region.
	 */
	@Override
	public List<Storage> getStorages(String... storageIds) throws CloudManagerFault {
		return getStorages(Arrays.asList(storageIds));
	}
	
	/**VirtualMachineDisk can be mapped to Storage in hinemos
	 * @param dataDisk disk of a virtual machine
	 */
	public static Storage convertStorage(VirtualMachineDiskListResponse.VirtualMachineDisk dataDisk,
				StorageAccount storageAccount) {
		// The storage id is the disk name alone, and the displayed name prefixes it with the
		// owning account.
		Storage storage = new Storage();
		storage.setStorageId(dataDisk.getName());
		// For account acct1 and disk d1 the name is "acct1-d1".
		storage.setName(
				storageAccount.getName() + "-" + dataDisk.getName());
		storage.setSize(dataDisk.getLogicalSizeInGB());
 		// A disk with no usage details is not attached and gets an empty zone; otherwise the zone
 		// is the hosted service that uses it.
 		storage.setZone(dataDisk.getUsageDetails()==null?"":dataDisk.getUsageDetails().getHostedServiceName());
		// Setting the Set information
		storage.setResourceType(RT_Storage);
		// A disk with an OS type keeps that type as its flavor and is attached as an OSDisk; a
		// disk without one gets flavor Data and device DataDisk.
		storage.setFlavor(
				dataDisk.getOperatingSystemType() == null ? "Data"
						: dataDisk.getOperatingSystemType());
		Storage.StorageAttachment sa = new Storage.StorageAttachment();
		// Usage details decide the state: present means in_use with an attachment to the using
		// role, stamped with the time of conversion rather than the time the disk was attached;
		// absent means available and a null attachment.
		if(dataDisk.getUsageDetails() != null){
			storage.setState(StorageStateKind.in_use);
			sa= new Storage.StorageAttachment(
					dataDisk.getUsageDetails().getRoleName(),
					dataDisk.getOperatingSystemType()==null?"DataDisk":"OSDisk",
					StorageAttachmentStateKind.attached ,new Date());
		} else {
			storage.setState(StorageStateKind.available);
			sa=null;
		}
		storage.setStorageAttachment(sa);
		return storage;
	}

	/**
	 * Lists all virtual machine disks once, keeps those whose location or affinity group
	 * compareLocation places in the region and, when storageIds is not empty, whose name is
	 * listed, and pairs each kept disk with the storage account that owns its VHD.
	 */
	@Override
	public List<Storage> getStorages(List<String> storageIds) throws CloudManagerFault {
		List<Storage> storages = new ArrayList<Storage>();

		Logger logger = Logger.getLogger(getClass());
		try {
			logger.debug("getting Storages: " + getRegion().getName() + (
					storageIds.isEmpty() ? "" : " " + storageIds.toString()));
			// create Service Object
			Configuration config = getConfiguration();
			ManagementClient managementClient = ManagementService.create(config);
			ComputeManagementClient computeManagementClient = ComputeManagementService
					.create(config);
			StorageManagementClient storageManagementClient = StorageManagementService
					.create(config);

			AffinityGroupOperations affinityGroupOperations = managementClient
					.getAffinityGroupsOperations();
			StorageAccountOperations storageAccountOperations = storageManagementClient
					.getStorageAccountsOperations();

			AffinityGroupListResponse affinityGroupListResponse = affinityGroupOperations
					.list();
			StorageAccountListResponse storageServiceListResponse = storageAccountOperations
					.list();

			// get virtual machine disk list
			VirtualMachineDiskListResponse vmds = computeManagementClient
					.getVirtualMachineDisksOperations().listDisks();
			computeManagementClient
					.getHostedServicesOperations().list();

			for (VirtualMachineDiskListResponse.VirtualMachineDisk vmd : vmds.getDisks()) {

				// Unlike for cloud services, both the disk's location and its affinity group name
				// are passed to compareLocation.
				if (!AzureUtil.compareLocation(getRegion().getName(),
						vmd.getLocation(),
						vmd.getAffinityGroup(),
						affinityGroupListResponse.getAffinityGroups())) {
					continue;
				}
				if (!storageIds.isEmpty() && !storageIds.contains(vmd.getName())) {
					continue;
				}
					for (StorageAccount sa : storageServiceListResponse
							.getStorageAccounts()) {
						String match = sa.getUri().toString().substring(
								sa.getUri().toString().lastIndexOf("/") + 1);
						if (vmd.getMediaLinkUri()
								.toString()
								.indexOf("http://" + match + ".") != 0
								&& vmd.getMediaLinkUri()
										.toString()
										.indexOf("https://" + match + ".") != 0)
							continue;
						// vmd is Azure Resource
						storages.add(convertStorage(vmd,sa));
					}
				}
			logger.debug("Successful in getting Storages:" + getRegion().getName() + (
					storageIds.isEmpty() ? "" : " " + storageIds.toString()));
		} catch (ServiceException se) {
			logger.error("getStorages: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("getStorages: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		return storages;
	}

	/**
	 * Always returns an empty list.
	 */
	@Override
	public List<String> getStorageFlavors() throws CloudManagerFault {
		List<String> storageTypes = new ArrayList<String>();

		return storageTypes;
	}


	/**
	 * A storage backup is a blob snapshot of the disk's VHD. The disk is found by exact name in
	 * the full disk list and its media link is split into account, container and file name. If no
	 * disk has that name, nothing is sent and an empty StorageBackup is returned instead of a
	 * fault.
	 */
	@Override
	public StorageBackup createStorageBackup(String storageId, String name,
			String description, String backupOption) throws CloudManagerFault {
		StorageBackup storageBackup = new StorageBackup();
		VirtualMachineDiskListResponse.VirtualMachineDisk target_disk = null;
		
		StorageAccountOperations storageAccountOperations = null;
		Logger logger = Logger.getLogger(getClass());
		String storageAccountName = "";
		String containerName = "";
		String vhdFileName = "";
		AzureUtil.AzureServiceRequestFilter requestFilter = null;
		AzureUtil.AzureServiceResponseFilter responseFilter = null;
		//A storage backup is a snapshot of the disk's blob
		try {

			//create servis object
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService
					.create(config);
			StorageManagementClient storageManagementClient = StorageManagementService
					.create(config);

			storageAccountOperations = storageManagementClient.getStorageAccountsOperations();

			//get VirtualMachineDisk
			VirtualMachineDiskListResponse vmds = computeManagementClient
					.getVirtualMachineDisksOperations().listDisks();
			for (VirtualMachineDiskListResponse.VirtualMachineDisk vmd : vmds.getDisks()) {
				if(!vmd.getName().equals(storageId)) {
					continue;
				}
				target_disk = new VirtualMachineDiskListResponse.VirtualMachineDisk();
				target_disk = vmd;
				//get the location of the vhd
				storageAccountName = AzureUtil.getStorageAccountNameFromVHD(vmd.getMediaLinkUri().toString());
				containerName = AzureUtil.getContainerNameFromVHD(vmd.getMediaLinkUri().toString());
				vhdFileName = AzureUtil.getVHDFileNameFromVHD(vmd.getMediaLinkUri().toString());
				break;
			}
			// Only the first disk with the requested name is used, because the loop breaks on the
			// first match.
			if(target_disk != null) {
				//set blob service object
				Configuration blobconfig = null;
				blobconfig = AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
				BlobContract blobContract = null;
				responseFilter = new AzureUtil.AzureServiceResponseFilter();
				requestFilter = new AzureUtil.AzureServiceRequestFilter();
				// The request filter is told to change the file name in the request URL to the
				// file name followed by ?comp=snapshot, so the createBlockBlob call below, sent
				// with no content, asks Azure to snapshot the existing blob; the response filter
				// supplies the new snapshot value through getSnapShot.
				requestFilter.changeURL(vhdFileName,
						vhdFileName+"?comp=snapshot");
				//create blob
				blobContract	= BlobService
						.create(blobconfig)
						.withRequestFilterLast(requestFilter)
						.withResponseFilterLast(responseFilter);
				//create snapshot
				logger.info(
						"BlobContract.createBlockBlob("
								+ containerName
								+ "," + vhdFileName + ")"
								+ " Create snapshot");
				blobContract.createBlockBlob(containerName,vhdFileName,null);
				// The snapshot value has to be read from the response filter before close is
				// called on it below.
				String snapshot = responseFilter.getSnapShot();

				logger.info("RequestId:" + responseFilter.getRequestId() + " Create snapshot: "
						+ containerName + "/" + vhdFileName + "?snapshot=" + snapshot + " snapshot-id=" + AzureUtil.getConvertSnapshotId(snapshot));
				// set backup name
				String backUpName = storageAccountName + "_" + containerName + "_"
						+ AzureUtil.getConvertSnapshotId(snapshot);
				// The filter is closed once the request id and snapshot value have been logged and
				// the backup name built.
				responseFilter.close();
				//set object parameter
				storageBackup.setName(name);
				storageBackup.setDescription(description);
				// The backup id has the form account_container_convertedSnapshotId.
				// getStorageBackups and createInstanceBackup take the text after the last
				// underscore and pass it to getConvertSnapshotValue, so the converted snapshot id
				// must not contain an underscore.
				storageBackup.setStorageBackupId(backUpName);
				storageBackup.setStorageId(storageId);
				storageBackup.setCreateTime((new Date()));
			}
		} catch (ServiceException se) {
			logger.error("createStorageBackup: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("createStorageBackup: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		return storageBackup;
	}
	
	
	/**
	 * AzureDeleteStorageBackup receives only the configuration and the backup id; it runs inline
	 * or is queued according to azure_api_mode.
	 */
	@Override
	public void deleteStorageBackup(String storageBackupId)
			throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		logger.info("deleteStorageBackup start: " + storageBackupId);
		try{
			AzureDeleteStorageBackup azureDeleteStorageBackup = new AzureDeleteStorageBackup(getConfiguration(), storageBackupId);
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
				AzureAsyncExecution.getSingleton().put(azureDeleteStorageBackup);
			}else{
				azureDeleteStorageBackup.execute();
			}
		} catch (ServiceException se) {
			logger.error("Deleting Storage backup is failed...");
			logger.error("deleteStorageBackup: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("Deleting Storage backup is failed...");
			logger.error("deleteStorageBackup: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("deleteStorageBackup end: " + storageBackupId);
		}
	}

	/**
	 * The ids are wrapped in a snapshot-id Filter, but getSnapshotsWithFilter(List) never reads
	 * its filters and returns every snapshot it finds, so callers such as getSnapshot compare the
	 * ids themselves.
	 */
	public List<Snapshot> getSnapshots(String... snapshotIds)
			throws CloudManagerFault {
		return getSnapshotsWithFilter(
				new Filter("snapshot-id", snapshotIds));
	}

	public List<Snapshot> getSnapshots(List<String> snapshotIds)
			throws CloudManagerFault {
		return getSnapshotsWithFilter(
				new Filter("snapshot-id", snapshotIds));
	}
	
	@Override
	public List<Snapshot> getSnapshotsWithFilter(Filter... filters)
			throws CloudManagerFault {
		return getSnapshotsWithFilter(Arrays.asList(filters));
	}

	/**
	 * For every virtual machine disk, first confirms that its VHD blob can be read, then for each
	 * storage account whose name appears in the media link lists the disk's container with
	 * snapshots. The listing is done by rewriting a listContainers request, and the XML body is
	 * unmarshalled into ListBlobsResult, giving one Snapshot per listed blob.
	 */
	public List<Snapshot> getSnapshotsWithFilter(List<Filter> filters)
			throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		List<Snapshot> snapShots = new ArrayList<Snapshot>();
		StorageAccountOperations storageAccountOperations = null;
		// One response filter is shared by all disks and accounts: setUseBody and close are called
		// on it for each matching account, and the finally block closes it once more.
		AzureUtil.AzureServiceResponseFilter response = new AzureUtil.AzureServiceResponseFilter();
			try {
				Configuration config = getConfiguration();
				ComputeManagementClient computeManagementClient = ComputeManagementService
						.create(config);
				VirtualMachineDiskListResponse vmds = computeManagementClient
						.getVirtualMachineDisksOperations().listDisks();
				for (VirtualMachineDiskListResponse.VirtualMachineDisk vmd : vmds.getDisks()) {
					// existence check of the disk's blob
					String storageAccountName = AzureUtil
							.getStorageAccountNameFromVHD(vmd.getMediaLinkUri()
									.toString());
					String containerName = AzureUtil
							.getContainerNameFromVHD(vmd.getMediaLinkUri()
									.toString());
					String vhdFileName = AzureUtil
							.getVHDFileNameFromVHD(vmd.getMediaLinkUri().toString());
					//Create Azure service object
					StorageManagementClient storageManagementClient = StorageManagementService
							.create(config);
					storageAccountOperations = storageManagementClient
							.getStorageAccountsOperations();

					Configuration blobconfig = null;
					blobconfig = AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
					BlobContract blobContract = BlobService.create(blobconfig);
					// Fetching the blob and closing its stream at once checks that the VHD exists;
					// a missing blob throws, which ends the whole listing with a
					// CloudManagerFault.
					blobContract.getBlob(
							containerName,vhdFileName).getContentStream().close();
					// Matching is a plain substring test on the media link; whichever account
					// matches, the listing is sent to the disk's own account through blobconfig.
					for (StorageAccount sa : storageAccountOperations
							.list()) {
							if (vmd.getMediaLinkUri().toString()
									.contains(sa.getName())) {

								AzureUtil.AzureServiceRequestFilter request = new AzureUtil.AzureServiceRequestFilter();
								// 独自のフィルタで URL を書き換える。
								request.changeURL("?", containerName
										+ "?restype=container&include=snapshots&");
								// setUseBody makes the response filter keep the reply body, which
								// is read back through getInputStream after the request.
								response.setUseBody();
								blobContract = BlobService.create(blobconfig)
										.withRequestFilterLast(request)
										.withResponseFilterLast(response);
								storageAccountOperations = storageManagementClient
										.getStorageAccountsOperations();

								// listContainers only carries the request: the "?" of its URL is
								// replaced by the container name plus
								// ?restype=container&include=snapshots&, which turns it into a
								// listing of that container's blobs and snapshots, so the SDK's
								// own result is ignored and the captured body is parsed instead.
								blobContract
										.listContainers();
								JAXBContext jaxbContext = JAXBContext
										.newInstance(ListBlobsResult.class);
								Unmarshaller jaxbUnmarshaller = jaxbContext
										.createUnmarshaller();
								ListBlobsResult listBlobsResult = (ListBlobsResult) jaxbUnmarshaller
										.unmarshal(response.getInputStream());
								response.close();
								for (ListBlobsResult.Blob blob1 : listBlobsResult.getBlobs()) {
									logger.debug(
											"ListBlobsResult: " +
													containerName + "/" + blob1.getName()
													+ (blob1.getSnapshot()!= null?
													" snapshot=" + blob1.getSnapshot():"")
													);
									// Every listed blob gives one Snapshot, the base VHD blob as
									// well as its snapshots, with the blob name as name and the
									// converted snapshot value as id.
									Snapshot ss = new Snapshot();
									ss.setSnapshotId(AzureUtil.getConvertSnapshotId(blob1.getSnapshot()));
									ss.setName(blob1.getName());
									snapShots.add(ss);
								}
								logger.info(
										"Successful in getting Snapshots");
							}
				}
			}
			} catch (ServiceException se) {
				logger.error("getSnapshotsWithFilter: (" + se.getErrorCode() + ") " + se.getMessage());
				throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
			} catch (Exception e) {
				logger.error("getSnapshotsWithFilter: " + e.getMessage());
				throw new CloudManagerFault(e.getMessage(), e);
			} finally {
				// Closing here also covers the case where an exception was thrown between
				// setUseBody and the close inside the loop.
				if (response != null) {
					response.close();
					response = null;
				}
			}
		return snapShots;
	}

	/**
	 * AzureDeleteInstanceBackup is run inline or queued according to azure_api_mode, like the
	 * other delete operations.
	 */
	@Override
	public void deleteInstanceBackup(String instanceBackupId)
			throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		try{
			logger.info("deleteInstanceBackup start: " + instanceBackupId);
			AzureDeleteInstanceBackup azureDeleteInstanceBackup = new AzureDeleteInstanceBackup(getConfiguration(), instanceBackupId);
			if(AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")){
				AzureAsyncExecution.getSingleton().put(azureDeleteInstanceBackup);
			}else{
				azureDeleteInstanceBackup.execute();
			}
		} catch (ServiceException se) {
			logger.error("deleteInstanceBackup: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("deleteInstanceBackup: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			logger.info("deleteInstanceBackup end: " + instanceBackupId);
		}
	}

	/**
	 * getImagesWithFilter(List) returns an empty list whatever the filters, so getImages finds
	 * nothing and getImage always throws Resource_InvalidImageID_NotFound.
	 */
	public List<Image> getImages(String... imageIds)
			throws CloudManagerFault {
		return getImagesWithFilter(new Filter("image-id", imageIds));
	}

	public List<Image> getImages(List<String> imageIds)
			throws CloudManagerFault {
		return getImagesWithFilter(
				new Filter("image-id", imageIds));
	}

	public List<Image> getImagesWithFilter(Filter... filters)
			throws CloudManagerFault {
		return getImagesWithFilter(Arrays.asList(filters));
	}

	public List<Image> getImagesWithFilter(List<Filter> filters)
			throws CloudManagerFault {
		 return new ArrayList<Image>();
	}

	@Override
	public Snapshot getSnapshot(String snapshotId) throws CloudManagerFault {
		// getSnapshots returns every snapshot of every disk, so the id comparison below is the
		// only filtering.
		List<Snapshot> snapshots = getSnapshots(snapshotId);
		// Only the first snapshot in the list with the requested id is returned. No such
		// snapshot is reported as Resource_InvalidSnapshot_NotFound.
		for (Snapshot snapshot : snapshots) {
			if (snapshot.getSnapshotId() != null && snapshot.getSnapshotId().equals(snapshotId)) {
				return snapshot;
			}
		}
		throw ErrorCode.Resource_InvalidSnapshot_NotFound
				.cloudManagerFault(snapshotId);
	}

	@Override
	public Image getImage(String imageId) throws CloudManagerFault {
		List<Image> images = getImages(imageId);
		if (images.isEmpty()) {
			throw ErrorCode.Resource_InvalidImageID_NotFound
					.cloudManagerFault(imageId);
		}
		return images.get(0);
	}

	/**
	 * Returns a new empty Instance without contacting Azure.
	 */
	@Override
	public Instance restoreInstance(String facilityId,
			String instanceBackupId, String name, String flavor, String zone,
			String instanceDetail,List<Tag> tags) throws CloudManagerFault {
		return new Instance();
	}

	/**
	 * Returns a new empty Storage without contacting Azure.
	 */
	@Override
	public Storage restoreStorage(String storageBackupId, String name,
			String flavor, Integer size, String zone,String storageDetail)
			throws CloudManagerFault {
		return new Storage();
	}

	
	@Override
	public StorageBackup getStorageBackup(String storageBackupId)
			throws CloudManagerFault {
		// Not yet implement
		return new StorageBackup();
	}

	/**
	 * Each id is checked against Azure separately in getStorageBackups(List); no ids gives an
	 * empty list.
	 */
	@Override
	public List<StorageBackup> getStorageBackups(String... storageBackupId)
			throws CloudManagerFault {
		return getStorageBackups(Arrays.asList(storageBackupId));
	}
	
	/**Return the record of the specified storage backup
	 * @param storageId storage backup id
	 * @return CloudStorageBackupDao, or null if not found
	 */
	private CloudStorageBackupDao getStorageBackupDAO(String storageId) {
		Logger logger = Logger.getLogger(getClass());

		try {
			ICloudContext context = SessionService.current().get(
					ICloudContext.class);
			EntityManagerEx em = SessionService.current()
					.getEntityManagerEx();
			// The record is matched by backup id within the session's current region and cloud
			// account resource, so the same id stored for another region or account is not
			// returned.
			Query query = em.createQuery(
					"SELECT b FROM CloudStorageBackupDao b" +
							" WHERE b.storageBackupId   = :target" +
							" AND b.region            = :region" +
							" AND b.accountResourceId = :accountResourceId ");
			query.setParameter("target", storageId);
			query.setParameter("region", context.getCurrentRegion().getRegion());
			query.setParameter("accountResourceId", context.getAccessDestionation().getCloudAccountResource()
							.getAccountResourceId());
			List<CloudStorageBackupDao> backups = new ArrayList<CloudStorageBackupDao>(
					query.getResultList());

			// If no record is found, null is returned instead of failing
			return  backups.get(0);

		} catch (Exception e) {
			// Any failure, whether no row (get(0) on an empty list), no current session context or
			// a query error, is logged and turned into null.
			logger.error("getStorageBackupDAO: " + e.getMessage());

			return null;
		}
	}

	/**Return the record of the specified instance
	 * @param instanceId instance id
	 * @return CloudInstanceDao, or null if not found
	 */
	private CloudInstanceDao getInstanceDAO(String instanceId) {
		Logger logger = Logger.getLogger(getClass());

		try {
			ICloudContext context = SessionService.current().get(
					ICloudContext.class);
			EntityManagerEx em = SessionService.current()
					.getEntityManagerEx();
			// Same query shape as getStorageBackupDAO but on CloudInstanceDao by instance id;
			// getInstance reads only the zone from the result.
			Query query = em.createQuery(
					"SELECT b FROM CloudInstanceDao b" +
							" WHERE b.instanceId        = :instanceId" +
							" AND b.region            = :region" +
							" AND b.accountResourceId = :accountResourceId ");
			query.setParameter("instanceId", instanceId);
			query.setParameter("region", context.getCurrentRegion().getRegion());
			query.setParameter("accountResourceId", context.getAccessDestionation().getCloudAccountResource()
					.getAccountResourceId());
			List<CloudInstanceDao> backups = new ArrayList<CloudInstanceDao>(
					query.getResultList());

			// If no record is found, null is returned instead of failing
			return  backups.get(0);

		} catch (Exception e) {
			logger.error("getStorageBackupDAO: " + e.getMessage());

			return null;
		}
	}

	/**
	 * Each id is checked against Azure: the database record names the backed-up disk, the disk's
	 * media link gives account, container and VHD file name, and the tail of the id gives the
	 * snapshot value. A backup is listed only if a GET of that snapshot succeeds; ids whose
	 * snapshot cannot be read are skipped rather than reported.
	 */
	@Override
	public List<StorageBackup> getStorageBackups(List<String> storageBackupIds)
			throws CloudManagerFault {
		List<StorageBackup> storageBackups = new ArrayList<StorageBackup>();
		Logger logger = Logger.getLogger(getClass());
		
		// ストレージバックアップ＝スナップショットなので存在チェックを行う。
		StorageAccountOperations storageAccountOperations = null;
		// One request filter and one response filter serve all ids; changeURL is called on the
		// same request filter on every iteration.
		AzureUtil.AzureServiceRequestFilter request = new AzureUtil.AzureServiceRequestFilter();
		AzureUtil.AzureServiceResponseFilter response = new AzureUtil.AzureServiceResponseFilter();
		String snapshotID = "";
		VirtualMachineDiskGetResponse vmd = new VirtualMachineDiskGetResponse();
		String storageAccountName = "";
		String containerName = "";
		String vhdFileName = "";
		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService
					.create(config);


			// An id with no database record gives a null dao, and reading its backed-up data then
			// throws, which ends the whole call with a CloudManagerFault instead of skipping that
			// id.
			for (String storageBackupId : storageBackupIds) {
				// バックアップに対応したストレージIDをまず取得する。
				CloudStorageBackupDao dao = getStorageBackupDAO(storageBackupId);

				// ストレージIDを元にVirtualMachineDiskのmediaLinkから取得する。
				// backup = blob
				vmd =computeManagementClient
					.getVirtualMachineDisksOperations()
					.getDisk(dao.getBackupedData().getStorageId());
				// For an id acct1_vhds_X the part after the last underscore, X, is passed to
				// getConvertSnapshotValue to get the value used in the snapshot query.
				storageAccountName = AzureUtil
						.getStorageAccountNameFromVHD(vmd.getMediaLinkUri().toString());
				containerName = AzureUtil
						.getContainerNameFromVHD(vmd.getMediaLinkUri().toString());
				vhdFileName = AzureUtil
						.getVHDFileNameFromVHD(vmd.getMediaLinkUri().toString());

				//Manage AzureSnapshotId convert for Snapshot()
				snapshotID = AzureUtil.getConvertSnapshotValue(
						storageBackupId.substring(
								storageBackupId.lastIndexOf(
										"_")+1));

				//Create Azure service object
				StorageManagementClient storageManagementClient = StorageManagementService
						.create(config);
				storageAccountOperations = storageManagementClient
						.getStorageAccountsOperations();

				Configuration blobconfig = null;
				blobconfig = AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());

				// Set customized filter's URL for snapshot
				request.changeURL(vhdFileName,
						vhdFileName+"?snapshot=" + snapshotID);
				// The request URL gets ?snapshot= and the value after the file name, so the
				// snapshot rather than the live VHD is fetched.
				GetBlobResult blobRes = null;
				BlobContract blobContract = BlobService
						.create(blobconfig)
						.withRequestFilterLast(request) // custamized filter
						.withResponseFilterLast(response);
				// Any error here, a missing snapshot or otherwise, only logs and moves on to the
				// next id.
				try {
				blobRes = blobContract.getBlob(
						containerName,vhdFileName);
				} catch (Exception e) {
					logger.info("Snapshot is anavailable : vhd_file=" + vhdFileName
							+ ", snapshotId=" + snapshotID);
					continue;
				}
				// Only the id is set on the listed backup, and the content stream is closed at
				// once because only the blob's existence matters.
				if(blobRes != null) {
					StorageBackup storageBackup = new StorageBackup();
					storageBackup.setStorageBackupId(storageBackupId);
					storageBackups.add(storageBackup);
					blobRes.getContentStream().close();
					logger.info("Get snapshot in success..."+ containerName + ","
							+ vhdFileName + ","
							+ "snapshot=" + snapshotID + ","
							+ storageBackupId);
				}
			}
		} catch (ServiceException se) {
			logger.error("Get snapshot in failed... snapshot="+snapshotID);
			logger.error("getStorageBackups: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		}catch (Exception e) {
			logger.error("Get snapshot in failed... snapshot="+snapshotID);
			logger.error("getStorageBackups: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} finally {
			// The shared response filter is closed whether the loop ended normally or by an
			// exception.
			if (response != null) {
				response.close();
				response = null;
			}
		}
		return storageBackups;
	}

	/**
	 * Delegates to getInstanceBackups, which leaves out names it does not find, so an unknown id
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	@Override
	public InstanceBackup getInstanceBackup(String instanceBackupId)
			throws CloudManagerFault {
		List<String> instanceBackupIds = new ArrayList<String>();
		instanceBackupIds.add(instanceBackupId);
		List<InstanceBackup> InstanceBackups = getInstanceBackups(
				instanceBackupIds);
		return InstanceBackups.get(0);
	}

	@Override
	public List<InstanceBackup> getInstanceBackups(
			String... instanceBackupIds) throws CloudManagerFault {
		return getInstanceBackups(Arrays.asList(instanceBackupIds));
	}

	/**
	 * Instance backups are OS images. Every OS image the client lists is checked and those whose
	 * name is in instanceBackupIds are returned, so an empty id list returns nothing, unlike
	 * getInstances and getStorages.
	 */
	@Override
	public List<InstanceBackup> getInstanceBackups(
			List<String> instanceBackupIds) throws CloudManagerFault {
		List<InstanceBackup> instanceBackups = new ArrayList<InstanceBackup>();
		Logger logger = Logger.getLogger(getClass());
		
		try {

			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService
					.create(config);

			VirtualMachineOSImageOperations virtualMachineOSImageOperations = computeManagementClient
					.getVirtualMachineOSImagesOperations();
			for (VirtualMachineOSImageListResponse.VirtualMachineOSImage vmimage : virtualMachineOSImageOperations
					.list()) {
				// Names are compared exactly, as createInstanceBackup stores the image name as the
				// backup id.
				if (!instanceBackupIds.contains(vmimage.getName()))
					continue;

				InstanceBackup bkup = new InstanceBackup();
				bkup.setInstanceBackupId(vmimage.getName());
				bkup.setDescription(vmimage.getDescription());
				// The OS type is compared case-sensitively with "Linux" and "Windows"; anything
				// else, "linux" for example, gives other.
				if (vmimage.getOperatingSystemType().equals("Linux")) {
					bkup.setPlatform(PlatformKind.linux);
				} else if (vmimage.getOperatingSystemType().equals("Windows")) {
					bkup.setPlatform(PlatformKind.windows);
				} else {
					bkup.setPlatform(PlatformKind.other);
				}
				// The backed-up data is attached empty.
				InstanceBackup.BackupedData bkupdata = new InstanceBackup.BackupedData();
				bkup.setBackupedData(bkupdata);
				instanceBackups.add(bkup);
			}
			logger.info("Successful in getting instances "+ this.getClass().getSimpleName() + "...");
		} catch (ServiceException se) {
			logger.error("getInstanceBackups: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("getInstanceBackups: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		return instanceBackups;
	}

	/**
	 * Always returns an empty list; registering and unregistering below do nothing.
	 */
	@Override
	public List<LoadBalancer> getLoadBalancers() throws CloudManagerFault {
		return new ArrayList<LoadBalancer>();
	}

	@Override
	public void registerInstanceToLoadBalancer(String lbId, String instanceId)
			throws CloudManagerFault {
	}

	@Override
	public void unregisterInstanceToLoadBalancer(String lbId, String instanceId)
			throws CloudManagerFault {
	}

	/**
	 * Passing null storageIds makes the other overload snapshot every data disk of the instance
	 * and record them in the image blob's metadata.
	 */
	@Override
	public InstanceBackup createInstanceBackup(String instanceId,
			String name, String description, Boolean noReboot,
			String backupOption) throws CloudManagerFault {
		return createInstanceBackup(instanceId, name, description, noReboot,
				null, backupOption);
	}
	
	/**
	 * Finds the instance's role in a deployment of a cloud service in the region, snapshots its
	 * data disks when storageIds is null and then its OS disk through createStorageBackup, copies
	 * the OS snapshot into a new blob that carries the data-disk snapshot URLs as metadata,
	 * registers that blob as an OS image called name, waits for the operation to finish and
	 * deletes the OS snapshot.
	 */
	@Override
	public InstanceBackup createInstanceBackup(String instanceId,
			String name, String description, Boolean noReboot,
			List<String> storageIds, String backupOption)
			throws CloudManagerFault {

		InstanceBackup instanceBackup = new InstanceBackup();
		AzureUtil.AzureServiceRequestFilter request = new AzureUtil.AzureServiceRequestFilter();
		AzureUtil.AzureServiceResponseFilter response = new AzureUtil.AzureServiceResponseFilter();
		Logger logger = Logger.getLogger(getClass());
		// The timestamp in the backup blob name uses the pattern yyyyMMddHHmmss in GMT, so it does
		// not depend on the server's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			ManagementClient managementClient = ManagementService.create(config);

			Role targetRole = null;
			HashMap<String,String> attachedDisks = new HashMap<String,String>();
			HostedServiceOperations hostedServicesOperations = computeManagementClient
					.getHostedServicesOperations();

			DeploymentOperations deploymentOperations = computeManagementClient
					.getDeploymentsOperations();
			VirtualMachineOSImageOperations virtualMachineOSImageOperations = computeManagementClient
					.getVirtualMachineOSImagesOperations();

			StorageManagementClient storageManagementClient = StorageManagementService
					.create(config);
			StorageAccountOperations storageAccountOperations = storageManagementClient
					.getStorageAccountsOperations();
			
			AffinityGroupOperations affinityGroupOperations = managementClient
					.getAffinityGroupsOperations();

			AffinityGroupListResponse affinityGroupListResponse = affinityGroupOperations
					.list();

			HostedServiceListResponse hostedServiceListResponse = hostedServicesOperations
					.list();
			// get virtual machine
			for (HostedServiceListResponse.HostedService hostService : hostedServiceListResponse
					.getHostedServices()) {
				if (!AzureUtil.compareLocation(getRegion().getName(), hostService.getProperties().getLocation(), affinityGroupListResponse.getAffinityGroups())) {
					continue;
				}
				for (DeploymentSlot slot : AzureUtil.getDeploymentSlots()) {
					DeploymentGetResponse deploymentGetResponse = null;

					try {
						deploymentGetResponse = deploymentOperations
								.getBySlot(
										hostService.getServiceName(),
										slot);
					} catch (ServiceException se) {
						if ("ResourceNotFound".equals(se.getErrorCode())) {
							continue;
						} else {
							logger.error("createInstanceBackup: (" + se.getErrorCode() + ") " + se.getMessage());
							throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
						}
					}
					for (Role role : deploymentGetResponse.getRoles()) {
						if (role.getRoleName().equals(instanceId)) {
							targetRole = role;
						}
					}
					// Only the first slot that has a deployment is examined: this break leaves the
					// slot loop after the role scan whether or not the role was found, while a
					// ResourceNotFound slot was skipped before reaching it.
					break;
				}
				// The service loop stops at the first service where the role was found. If no role
				// matches anywhere, targetRole stays null and its next use throws, which the
				// generic catch turns into a CloudManagerFault.
				if (targetRole != null)
					break;
			}

			//Snapshot taking and attached ID mapping
			if (storageIds == null) {
				// Keys for data disks without a LUN are numbered from this counter in list order.
				String key = "";
				Integer num = 0;
				// Each data disk gets its own blob snapshot through createStorageBackup, which
				// looks the disk up again by name; the snapshot value is then recovered from the
				// tail of the returned backup id.
				for (DataVirtualHardDisk dvhd : targetRole.getDataVirtualHardDisks()) {
					//Azure backup = snapshot
					StorageBackup bkup_Data = createStorageBackup(
							dvhd.getName(),
							"",
							"",
							"");
					// the snapshot ID follows the last "_" of the storageBackupId
							String ssid = bkup_Data.getStorageBackupId()
							.substring(
									bkup_Data
											.getStorageBackupId()
											.lastIndexOf(
													"_") + 1);
					ssid = AzureUtil.getConvertSnapshotValue(ssid);

					// A disk with LUN 2 is keyed "LUN2"; disks without a LUN become "LUNNULL0",
					// "LUNNULL1" and so on.
					if (dvhd.getLogicalUnitNumber() != null) {
						key = "LUN" + Integer.toString(
								dvhd.getLogicalUnitNumber());
					} else {
						key = "LUNNULL" + Integer.toString(num);
						num++;
					}
					// Each value is the data disk's media link plus ?snapshot= and the snapshot
					// value, so the image blob's metadata records where every data-disk snapshot
					// lives.
					attachedDisks.put(
							key,
							dvhd.getMediaLink().toString()
									+ "?snapshot=" + ssid);
				}
			}
				// Create blob from snapshot
				String storageAccountName = AzureUtil
						.getStorageAccountNameFromVHD(
								targetRole.getOSVirtualHardDisk()
										.getMediaLink().toString());
				String containerName = AzureUtil
						.getContainerNameFromVHD(targetRole
								.getOSVirtualHardDisk()
								.getMediaLink().toString());
				// The OS disk is snapshotted the same way; this snapshot is the copy source for
				// the image blob and is deleted again once the image operation succeeds.
				StorageBackup bkup_OS = createStorageBackup(targetRole.getOSVirtualHardDisk().getName(),
						"",
						"",
						"");
				String vhdFileName = AzureUtil
						.getVHDFileNameFromVHD(targetRole.getOSVirtualHardDisk()
								.getMediaLink().toString());
				//Manage AzureSnapshotId convert for createBlockBlob()
				String snapshotID = AzureUtil.getConvertSnapshotValue(
						bkup_OS.getStorageBackupId()
								.substring(
										bkup_OS.getStorageBackupId()
												.lastIndexOf("_")
												+ 1));
				// The copy source has the form /account/container/file?snapshot=value, for example
				// /acct1/vhds/os.vhd?snapshot=S; sent as the x-ms-copy-source header, it makes the
				// createBlockBlob below a server-side copy of that snapshot instead of an upload.
				String x_ms_copy_source = "/" + storageAccountName + "/" + containerName
						+ "/" + vhdFileName + "?snapshot=" + snapshotID;
				request.setHeader("x-ms-copy-source", x_ms_copy_source);

				Configuration blobconfig = null;
				blobconfig = AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
				BlobContract blobContract = BlobService
						.create(blobconfig)
						.withRequestFilterLast(request)
						.withResponseFilterLast(response);

				// The data-disk map becomes the new blob's metadata; it is empty when storageIds
				// is not null.
				CreateBlobOptions opt = new CreateBlobOptions();
				opt.setMetadata(attachedDisks);
				//set backup name
				String backUpName = instanceId + "_BackUp_"
						+ sdf.format(new Date()) + ".vhd";
				logger.info(
						"BlobContract.createBlockBlob("
								+ containerName
								+ "," + backUpName + ") "
								+ " Metadata=" + opt.getMetadata()
								+ "x-ms-copy-source=" + x_ms_copy_source);

				blobContract.createBlockBlob(containerName,backUpName,null,opt);

				// URL of the backup blob
				String image_src = AzureUtil.getVHDUrl(storageAccountName, containerName, backUpName);

				// The new image points at the copied blob's URL built by getVHDUrl, uses name as
				// both name and label, and takes its OS type from the source role's OS disk.
				VirtualMachineOSImageCreateParameters vmiParam = new VirtualMachineOSImageCreateParameters();
				vmiParam.setName(name);
				vmiParam.setDescription(description);
				vmiParam.setMediaLinkUri(new URI(image_src));
				vmiParam.setLabel(name);
				vmiParam.setOperatingSystemType(targetRole
						.getOSVirtualHardDisk()
						.getOperatingSystem());
				logger.info("VirtualMachineOSImageOperations.create("
						+ name + "," + targetRole.getOSVirtualHardDisk().getOperatingSystem() + ")");
				VirtualMachineOSImageCreateResponse operationResponse = virtualMachineOSImageOperations.create(vmiParam);
				logger.info("RequestId:" + operationResponse.getRequestId());

				OperationStatusResponse operationStatusResponse;
				// Polls getOperationStatus with the request id of the image creation until the
				// status is no longer InProgress, with no pause between requests and no limit on
				// attempts.
				do {
					operationStatusResponse = computeManagementClient
								.getOperationStatus(operationResponse.getRequestId());
				} while (operationStatusResponse.getStatus().equals(
							OperationStatus.InProgress));
				logger.info("creating "+ this.getClass().getSimpleName() + "...");
				// Only Succeeded produces a backup; any other final status raises a fault with the
				// operation's error message and code, and the OS snapshot is then left in place.
				if (operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)) {
						logger.info("Successful in creating InstanceBackup "
								+ this.getClass().getSimpleName() + "...");
						//Delete the temporary snapshot of the OS disk
						request = new AzureUtil.AzureServiceRequestFilter();
						response = new AzureUtil.AzureServiceResponseFilter();
						// New filters are built so the delete targets file?snapshot=value,
						// removing only the temporary snapshot and not the live OS disk VHD.
						request.changeURL(vhdFileName,
								vhdFileName+"?snapshot=" + snapshotID);
						BlobContract blobContract_del = BlobService
								.create(blobconfig)
								.withRequestFilterLast(request)
								.withResponseFilterLast(response);
						blobContract_del.deleteBlob(containerName, vhdFileName);

						instanceBackup.setInstanceId(instanceId);
						instanceBackup.setCreateTime(new Date());
						instanceBackup.setName(name);
						instanceBackup.setDescription(description);
						// The image name doubles as the backup id, which is how getInstanceBackups
						// finds the image later.
						instanceBackup.setInstanceBackupId(name);
						// Here the OS type is compared ignoring case, unlike the case-sensitive
						// check in getInstanceBackups.
						if(targetRole.getOSVirtualHardDisk().getOperatingSystem().toLowerCase().equals("linux")) {
							instanceBackup.setPlatform(PlatformKind.linux);
						} else if(targetRole.getOSVirtualHardDisk().getOperatingSystem().toLowerCase().equals("windows")) {
							instanceBackup.setPlatform(PlatformKind.windows);
						}else {
							instanceBackup.setPlatform(PlatformKind.other);
						}
						instanceBackup.setResourceType("image");
						return instanceBackup;
				} else {
					logger.error("failed in creating InstanceBackup "
							 + operationStatusResponse.getError());
					throw new CloudManagerFault(operationStatusResponse.getError().getMessage(),
							new Exception(operationStatusResponse.getError().getCode()));
				}
		} catch (ServiceException se) {
			logger.error("createInstanceBackup: (" + se.getErrorCode() + ") " + se.getMessage());
			throw new CloudManagerFault(se.getMessage(), se.getErrorCode(), se);
		} catch (Exception e) {
			logger.error("createInstanceBackup: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

}
