/*
 * Exposes Azure-specific web service operations over the classic Azure management and blob APIs.
 * It looks up regions, storage accounts, containers, disks, role instances, snapshots and OS
 * images, and it creates, attaches, detaches, restores and deletes disks and blobs. Every
 * operation starts from getConfiguration, which builds a management Configuration from the current
 * session's cloud user keys. Blob work also fetches the storage account's primary key to build a
 * separate blob configuration. Detach, attach and instance creation run their task object at once,
 * or queue it on the AzureAsyncExecution singleton when azure_api_mode is "async".
 */
package com.albelor.ws.azure;

import com.albelor.accesscontrol.bean.PrivilegeConstant.SystemPrivilegeMode;
import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.ICloudContext;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.IResourceManagement.Instance;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.azure.AzureOptionPropertyConstants;
import com.albelor.cloud.azure.bean.AzureCreateInstanceRequest;
import com.albelor.cloud.azure.bean.AzureCreateStorageRequest;
import com.albelor.cloud.azure.bean.AzureImage;
import com.albelor.cloud.azure.bean.AzureRestoreStorageRequest;
import com.albelor.cloud.azure.bean.SnapShotInfo;
import com.albelor.cloud.azure.bean.StorageSize;
import com.albelor.cloud.azure.factory.AzureAsyncExecution;
import com.albelor.cloud.azure.factory.AzureAsyncOperationStatus;
import com.albelor.cloud.azure.factory.AzureAttachStorage;
import com.albelor.cloud.azure.factory.AzureCreateInstance;
import com.albelor.cloud.azure.factory.AzureDetachStorage;
import com.albelor.cloud.azure.util.AzureConstants;
import com.albelor.cloud.azure.util.AzureUtil;
import com.albelor.cloud.azure.util.AzureUtil.AzureServiceRequestFilter;
import com.albelor.cloud.azure.util.AzureUtil.AzureServiceResponseFilter;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.factory.CloudRoleConstants;
import com.albelor.cloud.factory.IStorageOperator;
import com.albelor.cloud.util.ResourceUtil;
import com.albelor.cloud.validation.AuthorizingValidator_role_region;
import com.albelor.cloud.validation.annotation.CustomMethodValidation;
import com.albelor.cloud.validation.annotation.ElementId;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.Into;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.Size;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;
import com.albelor.ws.cloud.IWebServiceBase;
import com.albelor.ws.cloud.security.HinemosAccessRight;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.core.OperationResponse;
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
import com.microsoft.windowsazure.management.compute.VirtualMachineDiskOperations;
import com.microsoft.windowsazure.management.compute.models.DataVirtualHardDisk;
import com.microsoft.windowsazure.management.compute.models.DeploymentGetResponse;
import com.microsoft.windowsazure.management.compute.models.DeploymentSlot;
import com.microsoft.windowsazure.management.compute.models.HostedServiceListResponse;
import com.microsoft.windowsazure.management.compute.models.HostedServiceListResponse.HostedService;
import com.microsoft.windowsazure.management.compute.models.Role;
import com.microsoft.windowsazure.management.compute.models.RoleInstance;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDataDiskCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskCreateResponse;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskGetResponse;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskListResponse.VirtualMachineDisk;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineOSImageListResponse;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineOSImageListResponse.VirtualMachineOSImage;
import com.microsoft.windowsazure.management.models.AffinityGroupListResponse;
import com.microsoft.windowsazure.management.models.AffinityGroupListResponse.AffinityGroup;
import com.microsoft.windowsazure.management.storage.StorageAccountOperations;
import com.microsoft.windowsazure.management.storage.StorageManagementClient;
import com.microsoft.windowsazure.management.storage.StorageManagementService;
import com.microsoft.windowsazure.management.storage.models.StorageAccount;
import com.microsoft.windowsazure.management.storage.models.StorageAccountGetKeysResponse;
import com.microsoft.windowsazure.management.storage.models.StorageAccountListResponse;
import com.microsoft.windowsazure.services.blob.BlobContract;
import com.microsoft.windowsazure.services.blob.BlobService;
import com.microsoft.windowsazure.services.blob.models.GetBlobResult;
import com.microsoft.windowsazure.services.blob.models.ListContainersResult;
import com.microsoft.windowsazure.services.blob.models.ListContainersResult.Container;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.apache.log4j.Logger;

/**
 * Azure固有の処理を行うエンドポイントの実装です<BR>
 *
 */
@WebService(endpointInterface = "com.albelor.ws.azure.AzureOptionEndpoint", targetNamespace = "http://azure.ws.albelor.com", portName = "AzureOptionEndpointPort", serviceName = "AzureOptionEndpointService")
public class AzureOptionEndpointImpl implements AzureOptionEndpoint, IWebServiceBase, AzureConstants, CloudRoleConstants {

	/** Web Serviceコンテキスト */
	@Resource
	private WebServiceContext wsctx;

	/**
	 * Builds the management configuration from the access key and secret key of the cloud user on
	 * the current session's access destination. Every endpoint method calls this, so a session
	 * holding an ICloudContext must be current before any operation runs.
	 */
	private Configuration getConfiguration() throws CloudManagerFault {

		ICloudContext context = SessionService.current().get(ICloudContext.class);

		return AzureUtil.getConfiguration(
				context.getAccessDestionation().getCloudUser().getAccessKey(),
				context.getAccessDestionation().getCloudUser().getSecretKey());

	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getRegionByCloudService(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	public String getRegionByCloudService(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@Identity @ElementId("cloudServiceName") String cloudServiceName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// The configuration and clients are built before the try block, so a CloudManagerFault
		// from getConfiguration reaches the caller as it is and is not wrapped again.
		Configuration config = getConfiguration();
		ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
		ManagementClient managementClient = ManagementService.create(config);
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

		// Two clients are needed because hosted services come from the compute API and affinity
		// groups come from the general management API.
		HostedServiceOperations hostedServicesOperations = computeManagementClient.getHostedServicesOperations();
		AffinityGroupOperations affinityGroupOperations = managementClient.getAffinityGroupsOperations();

		try {
			// Get all hosted Services
			HostedServiceListResponse hostedServiceListResponse = hostedServicesOperations.list();

			// Find the hosted service with the name specified by the argument.
			for (HostedService hostedService : hostedServiceListResponse.getHostedServices()) {
				// The comparison is exact and case-sensitive, so "MyService" does not match
				// "myservice".
				final String azureHostedServiceName = hostedService.getServiceName();
				// Get Cloud Service\'s region if it is the searched Cloud Service
				if (azureHostedServiceName.equals(cloudServiceName)) {
					// A service's own location takes precedence. Only when it is null is the
					// affinity group list fetched and searched.
					if(hostedService.getProperties().getLocation() != null){
						return hostedService.getProperties().getLocation();
					}else{
						// Without a location, take the region of the service's affinity group
						AffinityGroupListResponse affinityGroupListResponse = affinityGroupOperations.list();
						// The group is matched by name against the hosted service's affinity
						// group. If no group matches, the outer loop moves on to the remaining
						// hosted services.
						for(AffinityGroup af : affinityGroupListResponse.getAffinityGroups()){
							if(af.getName().equals(hostedService.getProperties().getAffinityGroup())){
								return af.getLocation();
							}
						}
					}
				}
			}
			// This is reached only when no hosted service produced a location, because every match
			// returns from inside the loop.
			logger.info("Successful in get Region by Cloud Service");

		} catch (Exception e) {
			// TODO : ログ出力
			throw new CloudManagerFault(e.getMessage(), e);
		}

		// Thrown after the try block when the named service does not exist, or when it has neither
		// a location nor a matching affinity group. The region argument is never read in this
		// body, so it does not narrow the search.
		throw new InternalManagerError();
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getStorageAccountByRegion(java.lang.String, java.lang.String)
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	public List<String> getStorageAccountByRegion(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Stays empty and is returned as such when no account in the subscription matches the
		// region.
		List <String>storageAccountNames = new ArrayList<>();

		try {
			Configuration config = getConfiguration();
			ManagementClient managementClient = ManagementService.create(config);
			StorageManagementClient storageManagementClient = StorageManagementService.create(config);
			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			AffinityGroupOperations affinityGroupOperations = managementClient.getAffinityGroupsOperations();
			// Both lists are fetched once up front, so each storage account is checked against the
			// same snapshot of affinity groups.
			AffinityGroupListResponse affinityGroupListResponse = affinityGroupOperations.list();
			StorageAccountListResponse storageServiceListResponse = storageAccountOperations.list();
			for(StorageAccount storageAccount : storageServiceListResponse.getStorageAccounts()){
				// AzureUtil.compareLocation receives the requested region, the account's own
				// location, its affinity group name and the full affinity group list. This lets
				// accounts placed through an affinity group be matched as well as accounts with a
				// direct location.
				if(AzureUtil.compareLocation(region, storageAccount.getProperties().getLocation(), storageAccount.getProperties().getAffinityGroup(), affinityGroupListResponse.getAffinityGroups())){
					storageAccountNames.add(storageAccount.getName());
				}
			}
			// The names keep the order of the storage account list response.
			return storageAccountNames;
		} catch (Exception e) {
			// TODO : ログ出力
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getStorageAccountByCloudService(java.lang.String, java.lang.String, java.lang.String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public List<String> getStorageAccountByCloudService(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@Identity @ElementId("cloudServiceName") String cloudServiceName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// The caller's region is used only to resolve the cloud service. The filtering then uses
		// the region of the cloud service itself. If the service cannot be resolved, the
		// InternalManagerError from getRegionByCloudService propagates and no storage lookup
		// happens.
		List<String> StorageAccountList = this.getStorageAccountByRegion(roleId, this.getRegionByCloudService(
				roleId, region, cloudServiceName));

		return StorageAccountList;
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getAttacheableDataVirtualHardDisk(java.lang.String, java.lang.String, java.lang.
	 * String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public List<DataVirtualHardDisks> getAttacheableDataVirtualHardDisk(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@NotNull @ElementId("instanceId") String instanceId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Collects one entry per disk that is not attached to any instance. An empty list means
		// every disk is in use or none exist.
		ArrayList<DataVirtualHardDisks> attacheableDataVirtualHardDisks = new ArrayList<>();

		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			// Lists every disk in the subscription. Neither region nor instanceId is applied as a
			// filter, so disks from any region can appear.
			ArrayList<VirtualMachineDisk> vmds = computeManagementClient.getVirtualMachineDisksOperations().listDisks().getDisks();
			for(VirtualMachineDisk vmd : vmds){
				// Disks without usage details are not attached to any instance
				if (vmd.getUsageDetails() == null) {
					DataVirtualHardDisks dvhds = new DataVirtualHardDisks();
					dvhds.setName(vmd.getName());
					dvhds.setOSType(vmd.getOperatingSystemType());
					dvhds.setMediaLink(vmd.getMediaLinkUri());
					// The role size field carries the disk's logical size in GB as text, so a 30
					// GB disk yields "30".
					dvhds.setRoleSize(Integer.toString(vmd.getLogicalSizeInGB()));
					attacheableDataVirtualHardDisks.add(dvhds);
				}
			}
			return attacheableDataVirtualHardDisks;
		} catch (Exception e) {
			// TODO : ログ出力
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

	/**
	 * Builds an AzureDetachStorage task for the instance and storage ids and runs it either in the
	 * calling thread or through the async executor. In async mode the method returns before the
	 * detach has taken place, and later failures are not reported to this caller.
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = {SystemPrivilegeMode.READ,SystemPrivilegeMode.ADD})
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public void detachStorage(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@NotNull @ElementId("instanceId") String instanceId,
			@NotNull @ElementId("storageId") String storageId)
					throws CloudManagerFault {

		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());
		try {
			logger.info("createInstance() start");

			AzureDetachStorage azureCreateInstance = new AzureDetachStorage(
					this.getConfiguration(), instanceId, storageId);

			// The mode check ignores case, so "async", "Async" and "ASYNC" all queue the task. Any
			// other value runs execute() synchronously.
			if (AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")) {
				AzureAsyncExecution.getSingleton().put(azureCreateInstance);
			} else {
				azureCreateInstance.execute();
			}
		} catch (Exception e) {
			throw new CloudManagerFault(e.getMessage(), e);
		}finally {
			// Runs whether or not the detach threw, so every call logs an end line.
			logger.info("createInstance() end");
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getInstanceByCloudService(java.lang.String, java.lang.String, java.lang.String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public List<InstanceInfo> getInstanceByCloudService(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@Identity @ElementId("cloudServiceName") String cloudServiceName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Builds one InstanceInfo per role and role-instance pair with the same role name, across
		// every deployment slot of the named cloud service.
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

		List<InstanceInfo> instancesInfo = new ArrayList<>();

		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			HostedServiceOperations hostedServicesOperations = computeManagementClient.getHostedServicesOperations();
			DeploymentOperations deploymentOperations = computeManagementClient.getDeploymentsOperations();
			//Get all hosted services
			HostedServiceListResponse hostedServiceListResponse = hostedServicesOperations.list();
			// Only the hosted service whose name equals cloudServiceName exactly is expanded.
			// Other services are skipped without any deployment calls.
			for (HostedService hostService : hostedServiceListResponse.getHostedServices()) {
				if (hostService.getServiceName().equals(cloudServiceName)) {
					// Each slot returned by AzureUtil.getDeploymentSlots is queried separately, so
					// a service deployed to two slots contributes instances from both.
					for (DeploymentSlot slot : AzureUtil.getDeploymentSlots()) {
						DeploymentGetResponse deploymentGetResponse = null;
						try {
							deploymentGetResponse = deploymentOperations.getBySlot(hostService.getServiceName(), slot);
						} catch (ServiceException e) {
							// A slot without a deployment is skipped
							if ("ResourceNotFound".equals(e.getErrorCode())) {
								// A ResourceNotFound error only means this slot has no deployment,
								// so the next slot is tried. Any other error code ends the whole
								// call.
								continue;
							} else {
								logger.error("getInstanceByCloudService: " + cloudServiceName + " (" + e.getErrorCode() + ") " + e.getMessage());
								throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
							}
						}
						// Roles and role instances are joined by name, ignoring case. A role with
						// no matching instance adds nothing, and a role with two matching
						// instances adds two entries.
						for (Role role : deploymentGetResponse.getRoles()) {
							for (RoleInstance roleinstance : deploymentGetResponse.getRoleInstances()) {
								if (roleinstance.getRoleName().equalsIgnoreCase(role.getRoleName())) {
									InstanceInfo instanceInfo = new InstanceInfo();
									instanceInfo.setInstanceName(roleinstance.getRoleName());
									instanceInfo.setDeploymentName(deploymentGetResponse.getName());
									instanceInfo.setSize(role.getRoleSize());
									instanceInfo.setOSType(role.getOSVirtualHardDisk().getOperatingSystem());
									// The disk number is the count of data disks on the role. The
									// OS disk is not included.
									instanceInfo.setDiskNumber(role.getDataVirtualHardDisks().size());
									// The LUN list is reset before filling, so each entry holds
									// only the LUNs of its own role's data disks, in disk order.
									instanceInfo.setAttachedLun(new ArrayList<>());
									for (DataVirtualHardDisk dvhd : role.getDataVirtualHardDisks()) {
										instanceInfo.addAttachedLun(dvhd.getLogicalUnitNumber());
									}
									instanceInfo.setDataVirtualHardDisks(role.getDataVirtualHardDisks());
									// The attachable maximum depends only on the role size string,
									// as computed by StorageSize.getAttachableMaxmum.
									instanceInfo.setDataDiskAttachableNum(StorageSize.getAttachableMaxmum(role.getRoleSize()));
									instancesInfo.add(instanceInfo);
								}
							}
						}
					}
				}
			}
			// Empty when no service matches the name or when every slot returned ResourceNotFound.
			return instancesInfo;
		} catch (ServiceException e) {
			// Service errors are logged with their Azure error code before wrapping, so the code
			// still appears in the log.
			logger.error("getInstanceByCloudService: " + cloudServiceName + " (" + e.getErrorCode() + ") " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} catch (Exception e) {
			logger.error("getInstanceByCloudService: " + cloudServiceName + " " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getSnapShotInfo(java.lang.String, java.lang.String, java.lang.String, java.lang.
	 * String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public SnapShotInfo getSnapShotInfo(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@Identity @ElementId("snapShotId") String snapShotId,
			@Identity @ElementId("storageId") String storageId) throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Describes a snapshot VHD blob. The storage account and container are derived from the
		// snapshot id, and the size and OS type come from the disk named by storageId.
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

		// Stays null when the blob lookup returns null, and the caller then receives null.
		SnapShotInfo ssinfo = null;
		// The snapshot id starts with "<storage account>_<container>_"
		final String storageAccountName = snapShotId.substring(0, snapShotId.indexOf("_"));
		// Takes the text between the first and second underscores as the container. For example
		// "acct_vhds_disk1.vhd" gives account "acct" and container "vhds". With fewer than two
		// underscores, indexOf returns -1 and substring throws here, before the try block, so the
		// exception is not converted to CloudManagerFault.
		String containerName = snapShotId.substring(snapShotId.indexOf("_") + 1);
		containerName = containerName.substring(0, containerName.indexOf("_"));
		String url = "";

		try {
			Configuration config = getConfiguration();
			StorageManagementClient storageManagementClient = StorageManagementService.create(config);
			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			// Size and OS type are read from this disk and not from the snapshot blob, so
			// storageId must name the disk the snapshot was taken from.
			VirtualMachineDiskGetResponse vmd = computeManagementClient.getVirtualMachineDisksOperations().getDisk(storageId);
			Configuration blobconfig = null;
			// Blob access needs the account's primary key, so it is fetched through the storage
			// management API for each call.
			blobconfig =
					AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
			BlobContract blobContract = BlobService.create(blobconfig);
			// The blob name is the whole snapshot id, prefix included, looked up inside the
			// derived container.
			GetBlobResult blobRes = blobContract.getBlob(containerName, snapShotId);

			// The URL is computed before the null check, but it is only used when the blob exists.
			url = AzureUtil.getVHDUrl(storageAccountName, containerName, snapShotId);

			if (blobRes == null) {
				return ssinfo;
			} else {
				ssinfo = new SnapShotInfo();
				ssinfo.setStorageAccountName(storageAccountName);
				ssinfo.setContainerName(containerName);
				ssinfo.setVHDFileName(snapShotId);
				ssinfo.setFileSize(vmd.getLogicalSizeInGB());
				ssinfo.setOSType(vmd.getOperatingSystemType());
				ssinfo.setUrl(url);
			}
			return ssinfo;
		} catch (ServiceException e) {
			logger.error("getSnapShotInfo: (" + e.getErrorCode() + ") " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
		} catch (Exception e) {
			logger.error("getSnapShotInfo: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getContainerByStorageAccount(java.lang.String, java.lang.String, java.lang.String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public List<String> getContainerByStorageAccount(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@Identity @ElementId("storageAccountName") String storageAccountName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Lists the container names of one storage account by fetching its primary key and
		// querying the blob service.
		List <String>containers = new ArrayList<>();
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

		try {
			Configuration config = getConfiguration();
			StorageManagementClient storageManagementClient = StorageManagementService.create(config);
			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			StorageAccount sa = storageAccountOperations.get(storageAccountName).getStorageAccount();
			// If the returned account name differs from the requested one, no containers are
			// listed and an empty list is returned.
			if (sa.getName().equals(storageAccountName)) {
				StorageAccountGetKeysResponse storageAccountGetKeysResponse = storageAccountOperations.getKeys(sa.getName());
				Configuration blobconfig = null;
				blobconfig =
						AzureUtil.getBlobConfiguration(
								sa.getName(),
								storageAccountGetKeysResponse.getPrimaryKey());
				BlobContract service = BlobService.create(blobconfig);
				ListContainersResult listContainersResult = service.listContainers();
				for (Container container : listContainersResult.getContainers()) {
					containers.add(container.getName());
				}
			}
			// Logged only on success, because any exception jumps to the catch block first.
			logger.info("Successful in getting Container by Storage Account ...");
			return containers;
		}
		catch (Exception e) {
			// TODO : ログ出力
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#deleteStorageBackup(java.lang.String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = {SystemPrivilegeMode.READ,SystemPrivilegeMode.ADD})
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public void deleteStorageBackup(@Identity @ElementId("storageBackupURL") String storageBackupURL) throws CloudManagerFault {
		// Deletes the blob named by a VHD URL. The account, container and file name are all parsed
		// from that URL.
		StorageAccountOperations storageAccountOperations = null;
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());
		try {
			Configuration config = getConfiguration();
			StorageManagementClient storageManagementClient = StorageManagementService.create(config);
			storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			// All three parts come from the same URL, so a URL that AzureUtil cannot parse fails
			// here and is wrapped as CloudManagerFault.
			final String storageAccountName = AzureUtil.getStorageAccountNameFromVHD(storageBackupURL);
			final String containerName = AzureUtil.getContainerNameFromVHD(storageBackupURL);
			final String vhdFileName = AzureUtil.getVHDFileNameFromVHD(storageBackupURL);
			// The request filter is not given any headers here. The response filter records the
			// response so that its request id can be logged after the delete.
			AzureServiceRequestFilter requestFilter = new AzureServiceRequestFilter();
			AzureServiceResponseFilter responseFilter = new AzureServiceResponseFilter();
			Configuration blobconfig = null;
			blobconfig =
					AzureUtil.getBlobConfiguration(
							storageAccountName,
							storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
			// The filters are appended last to the blob client's chain, so the response filter
			// sees the delete response.
			BlobContract blobContract = (BlobContract) ((BlobContract) BlobService.create(blobconfig).withRequestFilterLast(requestFilter)).withResponseFilterLast(responseFilter);
			blobContract.deleteBlob(containerName, vhdFileName);
			// The filter is closed before getRequestId is read. On an exception close is never
			// reached.
			responseFilter.close();
			logger.info("deleteStorageBackup: RequestId:" + responseFilter.getRequestId());
		} catch (ServiceException e) {
			logger.error("deleteStorageBackup: (" + e.getErrorCode() + ") " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
		} catch (Exception e) {
			logger.error("deleteStorageBackup: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#restoreStorage(java.lang.String, java.lang.String,
	 * com.albelor.cloud.azure.bean.AzureRestoreStorageRequest)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = {SystemPrivilegeMode.READ,SystemPrivilegeMode.ADD})
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public CloudStorage restoreStorage(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@NotNull @Into @ElementId("SnapShotInfo") AzureRestoreStorageRequest restoreRequest)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Restores a disk from a snapshot in three steps. It copies the snapshot into a new blob
		// named after the source disk's VHD, registers that blob as a disk named
		// restoreRequest.getDiskName(), and then polls the operation status until it leaves
		// InProgress.
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

		// Built outside the try block, so a CloudManagerFault from getConfiguration is not wrapped
		// again.
		Configuration config = getConfiguration();
		ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
		VirtualMachineDiskOperations virtualMachineDiskOperations = computeManagementClient.getVirtualMachineDisksOperations();
		AzureServiceRequestFilter request = new AzureServiceRequestFilter();
		AzureServiceResponseFilter response = new AzureServiceResponseFilter();

		try {

			StorageManagementClient storageManagementClient = StorageManagementService.create(config);
			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			// The source disk is fetched only for its media link. Its VHD file name is both the
			// snapshot's base blob and the stem of the restored blob name.
			VirtualMachineDiskGetResponse vmd = computeManagementClient.getVirtualMachineDisksOperations().getDisk(restoreRequest.getSourceDiskName());
			final String storageAccountName = restoreRequest.getSnapShotInfo().getStorageAccountName();
			final String containerName = restoreRequest.getSnapShotInfo().getContainerName();
			final String vhdFileName = AzureUtil.getVHDFileNameFromVHD(vmd.getMediaLinkUri().toString());

			// Strips every occurrence of the account name, the container name and all underscores
			// from the snapshot file name. For example "acct_vhds_123" with account "acct" and
			// container "vhds" leaves "123". That token is then converted by
			// AzureUtil.getConvertSnapshotValue for the copy-source query.
			String snapshot = restoreRequest.getSnapShotInfo().getVHDFileName().replace(storageAccountName, "").replace(containerName, "").replace("_", "");
			snapshot = AzureUtil.getConvertSnapshotValue(snapshot);

			// Copy the blob from the snapshot of the source disk
			request.setHeader("x-ms-copy-source", "/" + storageAccountName + "/" + containerName + "/" + vhdFileName + "?snapshot=" + snapshot);
			Configuration blobconfig = null;
			blobconfig =
					AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());

			// The request filter carries the x-ms-copy-source header, and appending it to this
			// client makes the header go out with the blob creation below.
			BlobContract blobContract = (BlobContract) ((BlobContract) BlobService.create(blobconfig).withRequestFilterLast(request)).withResponseFilterLast(response);
			// The restored blob name is the source file name plus "_Restore". For example
			// "disk1.vhd" becomes "disk1.vhd_Restore". Restoring the same disk twice targets the
			// same blob name.
			String backUpName = vhdFileName + "_Restore";

			// No content is passed. With the copy-source header set, the request asks the service
			// to copy the snapshot into the new blob.
			blobContract.createBlockBlob(containerName, backUpName, null);

			// The disk is registered on the restored blob's URL, with the OS type from the
			// snapshot info and the requested disk name as both label and name.
			String url = AzureUtil.getVHDUrl(storageAccountName, containerName, backUpName);
			VirtualMachineDiskCreateParameters vmDiskParams = new VirtualMachineDiskCreateParameters();

			// Set up parameter for registering a disk
			vmDiskParams.setOperatingSystemType(restoreRequest.getSnapShotInfo().getOSType());
			vmDiskParams.setMediaLinkUri(new URI(url));
			vmDiskParams.setLabel(restoreRequest.getDiskName());
			vmDiskParams.setName(restoreRequest.getDiskName());

			// create virtual disk
			VirtualMachineDiskCreateResponse response1 = virtualMachineDiskOperations.createDisk(vmDiskParams);
			// Closes the blob response filter now that the blob copy and disk registration
			// requests have been sent.
			response.close();

			OperationStatusResponse operationStatusResponse;

			// Wait until the operation is no longer in progress
			do {
				// Polls back-to-back with no pause, so a long-running registration issues many
				// status requests.
				operationStatusResponse = computeManagementClient.getOperationStatus(response1.getRequestId());
			} while (operationStatusResponse.getStatus().equals(OperationStatus.InProgress));

			logger.info("creating " + this.getClass().getSimpleName() + "...");

			// Any final status other than Succeeded is reported using the error message and code
			// from the status response.
			if (!operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)) {
				logger.error("failed in creating " + operationStatusResponse.getError());
				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
			}

			logger.info("successful in creating " + this.getClass().getSimpleName() + "...");

		} catch (ServiceException e) {
			logger.error("restoreStorage: (" + e.getErrorCode() + ") " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
		} catch (Exception e) {
			logger.error("restoreStorage: " + e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		}
		// On success the method returns null, so callers get no CloudStorage description of the
		// restored disk.
		return null;
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#addStorage(java.lang.String, java.lang.String,
	 * com.albelor.cloud.azure.bean.AzureCreateStorageRequest)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = {SystemPrivilegeMode.READ,SystemPrivilegeMode.ADD})
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public CloudStorage addStorage(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@NotNull @Into @ElementId("CreateStorageRequest") AzureCreateStorageRequest request)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {

		// Stays null until just before the disk request is sent. In the catch block, a non-null
		// filter that has seen a response shows the request actually reached Azure.
		AzureServiceResponseFilter reponseFilter = null;
		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			// Only the Production slot is looked up. Its deployment name is needed to address the
			// role for createDataDisk.
			DeploymentGetResponse deploy = computeManagementClient.getDeploymentsOperations().getBySlot(request.getCloudServiceName(),
					DeploymentSlot.Production);

			VirtualMachineDataDiskCreateParameters vmDiskParams = new VirtualMachineDataDiskCreateParameters();
			vmDiskParams.setHostCaching(request.getVirtualHardDiskHostCaching());
			// The new VHD is placed at the URL built from the requested account, container and
			// storage name.
			URI mediaLinkUri = new URI(AzureUtil.getVHDUrl(request.getStorageAccountName(), request.getContainerName(), request.getStorageName()));
			vmDiskParams.setMediaLinkUri(mediaLinkUri);

			vmDiskParams.setLogicalDiskSizeInGB(request.getStorageSize());
			// The flavor string is used as the LUN. For example "2" attaches at LUN 2. A
			// non-numeric flavor throws NumberFormatException, which is wrapped as
			// CloudManagerFault.
			vmDiskParams.setLogicalUnitNumber(Integer.parseInt(request.getFlavor()));

			reponseFilter = new AzureServiceResponseFilter();

			// The response filter is appended to the compute client, so it records the HTTP status
			// of the data disk request even if the client then throws.
			VirtualMachineDiskOperations virtualMachineDiskOperations = computeManagementClient.withResponseFilterLast(reponseFilter).getVirtualMachineDisksOperations();
			OperationResponse operationResponse = virtualMachineDiskOperations.createDataDisk(request.getCloudServiceName(), deploy.getName(), request.getInstanceName(), vmDiskParams);
			Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());
			logger.info("RequestId:" + operationResponse.getRequestId());
			// The status is read once and not polled. A finished operation is judged immediately,
			// and an unfinished one is handed to the async status task.
			OperationStatusResponse operationStatusResponse = computeManagementClient.getOperationStatus(operationResponse.getRequestId());
			// Once the operation has finished, only Succeeded is accepted. Any other status raises
			// a fault carrying the Azure error message and code.
			if (!operationStatusResponse.getStatus().equals(OperationStatus.InProgress)) {
				logger.info("creating " + this.getClass().getSimpleName() + "...");
				if (!operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)) {
					logger.error("failed in creating " + operationStatusResponse.getError());
					throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
				}
				logger.info("successful in creating " + this.getClass().getSimpleName() + "...");
			} else {
				// Still in progress: the status is followed asynchronously
				AzureAsyncExecution.getSingleton().put(
						new AzureAsyncOperationStatus(computeManagementClient, operationResponse.getRequestId(),
						"VirtualMachineDiskOperations.createDataDisk((" + request.getCloudServiceName() + "," + deploy.getName()
						+ "," + request.getInstanceName() + ")"));
			}
		} catch (ServiceException e) {
			// The request may have been accepted even though the client reports an error
			if (reponseFilter != null && reponseFilter.getCalled() > 0) {
				// A 200, 201 or 202 status means Azure accepted the request despite the client
				// exception, so the storage is recorded as on success. Any other status, or no
				// response at all, is rethrown as a fault.
				switch (reponseFilter.getStatus()) {
				case 200:
				case 201:
				case 202:
					return ResourceUtil.getResourceOperator(IStorageOperator.class).createStorage(request);
				default:
					break;
				}
			}
			// This is the path when no response was recorded or the status was not one of the
			// accepted codes.
			throw new CloudManagerFault(e.getMessage(), e);
		} catch (Exception e) {
			throw new CloudManagerFault(e.getMessage(), e);
		}
		// Reached on the success path and on the still-in-progress path, so the storage is
		// recorded even while Azure is still creating the disk.
		reponseFilter.close();
		// The returned CloudStorage comes from the shared IStorageOperator resource operator built
		// from the same request.
		return ResourceUtil.getResourceOperator(IStorageOperator.class).createStorage(request);
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#atachStorage(java.lang.String, java.lang.String, java.lang.String,
	 * com.albelor.cloud.azure.bean.AzureCreateStorageRequest)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = {SystemPrivilegeMode.READ,SystemPrivilegeMode.ADD})
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public void atachStorage(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@NotNull @ElementId("storageId") String storageId,
			@NotNull @Into @ElementId("CreateStorageRequest") AzureCreateStorageRequest request)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {

		// Mirrors detachStorage. It builds an AzureAttachStorage task for storageId and the
		// request, then runs it now or queues it according to azure_api_mode.
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());
		try {
			logger.info("atachStorage() start");

			// getConfiguration is called inside the try block, so its failures are wrapped as
			// CloudManagerFault here, unlike in some query methods.
			AzureAttachStorage azureAtachStorage = new AzureAttachStorage(this.getConfiguration(), storageId, request);

			if (AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")) {
				AzureAsyncExecution.getSingleton().put(azureAtachStorage);
			} else {
				azureAtachStorage.execute();
			}
		} catch (Exception e) {
			throw new CloudManagerFault(e.getMessage(), e);
		}finally {
			logger.info("atachStorage() end");
		}
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#createInstance(java.lang.String, java.lang.String,
	 * com.albelor.cloud.azure.bean.AzureCreateInstanceRequest)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = {SystemPrivilegeMode.READ,SystemPrivilegeMode.ADD})
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public Instance createInstance(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@NotNull @Into @ElementId("AzureCreateInstanceRequest") AzureCreateInstanceRequest createRequest)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {

		// Dispatches instance creation as a task object and returns at once with a placeholder
		// instance.
		Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

		try {
			logger.info("createInstance() start");

			// The session context is read again because AzureCreateInstance also receives the
			// cloud user's access key, besides the configuration built from it.
			ICloudContext context = SessionService.current().get(ICloudContext.class);

			AzureCreateInstance azureCreateInstance = new AzureCreateInstance(this.getConfiguration(), createRequest, region, context
					.getAccessDestionation().getCloudUser().getAccessKey());

			// In async mode the instance is only queued, so creation errors after this point never
			// reach this caller.
			if (AzureOptionPropertyConstants.azure_api_mode.value().equalsIgnoreCase("async")) {
				AzureAsyncExecution.getSingleton().put(azureCreateInstance);
			} else {
				azureCreateInstance.execute();
			}
		} catch (Exception e) {
			throw new CloudManagerFault(e.getMessage(), e);
		}finally {
			logger.info("createInstance() end");
		}

		// A new Instance is returned in both modes with none of its fields set here. Callers
		// cannot learn the created instance's id from this result.
		IResourceManagement.Instance instance = new Instance();

		return instance;
	}

	/*
	 * (non Javadoc)
	 *
	 * @see com.albelor.ws.azure.AzureOptionEndpoint#getImagesWithFilter(java.lang.String, java.lang.String, java.lang.String)
	 */
	@HinemosAccessRight(roleName = "CloudManagement", right = SystemPrivilegeMode.READ)
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@Override
	public List<AzureImage> getImagesWithFilter(
			@Identity @ElementId("roleId") String roleId,
			@NotNull @Size(max = 64) @ElementId("region") String region,
			@Identity @ElementId("filter") String filter)
					throws CloudManagerFault, InvalidUserPass, InvalidRole  {

		// Image list built in two passes, so images with a location always come before images
		// without one.
		List<AzureImage> images = new ArrayList<>();

		try {
			Configuration config = getConfiguration();
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			// All OS images visible to the subscription are fetched in one call and scanned twice
			// in memory.
			VirtualMachineOSImageListResponse virtualMachineOSImageListResponse = computeManagementClient.getVirtualMachineOSImagesOperations().list();
			for (VirtualMachineOSImage virtualMachineImage : virtualMachineOSImageListResponse.getImages()) {
				if(virtualMachineImage.getLocation() != null) {
					// Hyphens in the region become spaces and the image location is lowercased, so
					// region "japan-east" matches location "Japan East". The region itself is not
					// lowercased, so a region containing capitals never matches.
					if (virtualMachineImage.getLocation().toLowerCase().contains(region.replace("-", " ")) && virtualMachineImage.getLabel() != null) {
						// The label test is case-sensitive. An empty filter matches every labelled
						// image.
						if(virtualMachineImage.getLabel().contains(filter)) {
							AzureImage img = new AzureImage();
							img.setImageId(virtualMachineImage.getName());
							img.setName(virtualMachineImage.getLabel());
							img.setOStype(virtualMachineImage.getOperatingSystemType());
							images.add(img);
						}
					}
				}
			}
			//location情報がない場合があるのでlabel名のみでのチェックも実施
			for (VirtualMachineOSImage virtualMachineImage : virtualMachineOSImageListResponse.getImages()) {
				// Images without a location pass on the label test alone, so they are returned for
				// every region.
				if(virtualMachineImage.getLocation() == null) {
					if (virtualMachineImage.getLabel() != null) {
						if(virtualMachineImage.getLabel().contains(filter)) {
							AzureImage img = new AzureImage();
							img.setImageId(virtualMachineImage.getName());
							img.setName(virtualMachineImage.getLabel());
							img.setOStype(virtualMachineImage.getOperatingSystemType());
							images.add(img);
						}
					}
				}
			}

			// Empty when no image matches. An image is never added by both passes, since the
			// passes test for opposite location cases.
			return images;
		} catch (Exception e) {
			throw new CloudManagerFault(e.getMessage(), e);
		}

	}

	/**
	 * Nothing to start, because every operation creates its own clients per call.
	 */
	public void start() {
		/* do nothing */
	}

	/**
	 * Nothing to release, because no clients or connections are held between calls.
	 */
	public void stop() {
		/* do nothing */
	}

}
