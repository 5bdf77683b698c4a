/*
 * SOAP endpoint for cloud management that receives web-service calls and hands each one to an
 * operator for instances, storage, templates, cloud users, account resources or cloud services.
 * Region-scoped calls take roleId and region and get their operator from
 * ResourceUtil.getResourceOperator. Calls without a role or region look up their operator in
 * ObjectRegistryService.registry(). Access rights, input sizes and authorizing validators are
 * declared as annotations; the method bodies only delegate and return. Two methods differ from
 * this pattern: establishAgentConnection queries the user's roles to check facility access before
 * starting agent registration, and getAvailableRoles builds a role list that depends on whether
 * the session user is an administrator.
 */
package com.albelor.ws.cloud;

import com.albelor.accesscontrol.bean.PrivilegeConstant;
import com.albelor.accesscontrol.model.RoleEntity;
import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.ErrorCode;
import com.albelor.cloud.Filter;
import com.albelor.cloud.ICloudContext;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.AvailableRole;
import com.albelor.cloud.bean.CloudAccountResource;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudRegion;
import com.albelor.cloud.bean.CloudService;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CloudType;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateAccountResourceRequest;
import com.albelor.cloud.bean.CreateCloudUserRequest;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.CreateTemplateRequest;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.ModifyAccountBillingDetailRequest;
import com.albelor.cloud.bean.ModifyAccountResourceRequest;
import com.albelor.cloud.bean.ModifyCloudUserRequest;
import com.albelor.cloud.bean.ModifyTemplateRequest;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.RestoreStorageRequest;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Zone;
import com.albelor.cloud.factory.CloudRoleConstants;
import com.albelor.cloud.factory.IAccountResourceOperator;
import com.albelor.cloud.factory.ICloudServiceOperator;
import com.albelor.cloud.factory.ICloudUserOperator;
import com.albelor.cloud.factory.IInstanceOperator;
import com.albelor.cloud.factory.IStorageOperator;
import com.albelor.cloud.factory.ITemplateOperator;
import com.albelor.cloud.factory.RegistAgent;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.registry.ObjectRegistryService;
import com.albelor.cloud.util.ResourceUtil;
import com.albelor.cloud.validation.AuthorizingValidator_accountresource;
import com.albelor.cloud.validation.AuthorizingValidator_get_clouduser;
import com.albelor.cloud.validation.AuthorizingValidator_is_administrator;
import com.albelor.cloud.validation.AuthorizingValidator_remove_clouduser;
import com.albelor.cloud.validation.AuthorizingValidator_role;
import com.albelor.cloud.validation.AuthorizingValidator_role_region;
import com.albelor.cloud.validation.ModifiableAccountResource;
import com.albelor.cloud.validation.annotation.CustomMethodValidation;
import com.albelor.cloud.validation.annotation.ElementId;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.Into;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.NotNullContainer;
import com.albelor.cloud.validation.annotation.Size;
import com.albelor.cloud.validation.annotation.ValidationGroup;
import com.albelor.commons.util.HinemosSessionContext;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidSetting;
import com.albelor.fault.InvalidUserPass;
import com.albelor.repository.util.FacilityTreeCache;
import com.albelor.ws.cloud.security.HinemosAccessRight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

@WebService(endpointInterface = "com.albelor.ws.cloud.CloudEndpoint", targetNamespace = "http://cloud.ws.albelor.com", portName = "CloudEndpointPort", serviceName = "CloudEndpointService")
public class CloudEndpointImpl implements CloudEndpoint, IWebServiceBase, CloudRoleConstants {
	@Resource
	private WebServiceContext wsctx;

	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@ValidationGroup("addInstance")
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.ADD
	})
	public CloudInstance addInstance(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("CreateInstanceRequest") @NotNull @Into CreateInstanceRequest request)
					throws InvalidUserPass,
					InvalidRole,
					CloudManagerFault {
		// Neither roleId nor region is passed on; the body gives only the request to the instance
		// operator that ResourceUtil resolves.
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).createInstance(request);
	}

	/**
	 * Same rights and checks as addInstance, but under its own validation group, so template-based
	 * requests can be validated by a different set of rules.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@ValidationGroup("addInstanceByTemplate")
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.ADD
	})
	public CloudInstance addInstanceByTemplate(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("CreateInstanceByTemplateRequest") @NotNull @Into CreateInstanceByTemplateRequest request)
					throws InvalidUserPass,
					InvalidRole,
					CloudManagerFault {
		// The operator builds the instance from the template named in the request and returns the
		// resulting CloudInstance.
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).createInstanceByTemplate(request);
	}

	/**
	 * Restoring counts as execution, so READ plus EXEC is required here, not ADD, even though a
	 * CloudInstance is returned.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@ValidationGroup("restoreInstance")
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public CloudInstance restoreInstance(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("RestoreInstanceRequest") @NotNull @Into RestoreInstanceRequest request)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {
		// The request is validated under the "restoreInstance" group before this delegation runs.
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).restoreInstance(request);
	}

	/**
	 * Deletion requires READ plus WRITE. The instance id is limited to 64 characters, the same
	 * limit used for region.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void removeInstance(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceId") @NotNull @Size(max = 64) String instanceId)
			throws InvalidUserPass, InvalidRole, CloudManagerFault {
		ResourceUtil.getResourceOperator(IInstanceOperator.class).removeInstance(instanceId);
	}

	/**
	 * Read-only lookup needing only READ; the instance is found by instanceId alone.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudInstance getInstance(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceId") @NotNull @Size(max = 64) String instanceId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).getInstance(instanceId);
	}

	/**
	 * Although region is required and validated, the body calls getAllInstances without it. What
	 * the list holds therefore depends on the operator that ResourceUtil resolves.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudInstance> getInstancesByRegion(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).getAllInstances();
	}

	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public InstanceStateChange startInstance(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("StartInstanceRequest") @NotNull StartInstanceRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).startInstance(request);
	}

	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public InstanceStateChange stopInstance(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("StopInstanceRequest") @NotNull StopInstanceRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).stopInstance(request);
	}

	/**
	 * Cloud-user calls take no roleId or region and fetch ICloudUserOperator from the object
	 * registry instead of through ResourceUtil.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.ADD
	})
	public CloudUser addCloudUser(@ElementId("CreateCloudUserRequest") @NotNull @Into CreateCloudUserRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudUserOperator.class).createCloudUser(request);
	}

	/**
	 * No custom validator is declared; the result is narrowed to the caller through the session
	 * credential rather than by annotation.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudUser> getCloudUsersByAccountResource(
			@ElementId("accountResourceId") @Identity String accountResourceId
	) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// The user id comes from SessionService.current(), so a caller cannot ask for another
		// user's cloud users by passing an id.
		return ObjectRegistryService.registry().get(ICloudUserOperator.class).findCloudUserByAccountResourceAndUserId(
				accountResourceId,
				SessionService.current().getHinemosCredential().getUserId()
		);
	}

	/**
	 * AuthorizingValidator_get_clouduser is declared on this method, and the operator looks up the
	 * cloud user by cloudUserId.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_get_clouduser.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudUser getCloudUser(
			@ElementId("cloudUserId") @Identity String cloudUserId
	) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudUserOperator.class).findCloudUser(
				cloudUserId
		);
	}

	/**
	 * Removal needs READ plus WRITE and is gated by its own remove-specific validator, separate
	 * from the one used for get.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_remove_clouduser.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void removeCloudUser(
			@ElementId("cloudUserId") @Identity String cloudUserId
	) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ObjectRegistryService.registry().get(ICloudUserOperator.class).removeCloudUser(cloudUserId);
		return;
	}

	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public CloudUser modifyCloudUser(@ElementId("ModifyCloudUserRequest") @NotNull @Into ModifyCloudUserRequest request) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudUserOperator.class).modifyCloudUser(request);
	}

	/**
	 * Needs only READ and takes no input.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudType> getAllSupportedCloudTypes()
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// Collections.emptyList() returns a shared immutable list, so callers always get zero
		// cloud types and cannot add to the result.
		return Collections.emptyList();
	}

	/**
	 * Gives the same result as getCloudRegionsByService for the same id, because both call
	 * findCloudRegionsByService with the id unchanged.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudRegion> getRegionsByService(
			@ElementId("cloudServiceId") @Identity String cloudServiceId
	) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudServiceOperator.class).findCloudRegionsByService(
				cloudServiceId
		);
	}

	/**
	 * Uses AuthorizingValidator_role rather than the region variant, even though a region is
	 * passed.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<Zone> getZones(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// The cloud context is read from the current session, not from the parameters; it supplies
		// the cloud service id that the zone lookup needs.
		ICloudContext context = SessionService.current().get(ICloudContext.class);
		// The lookup is keyed by the session's cloud service id plus the region argument. For
		// example, service id S and region R return the zones that the operator finds for S/R.
		return ObjectRegistryService.registry()
				.get(ICloudServiceOperator.class).findZonesByRegion(
						context.getAccessDestionation().getCloudService().getCloudServiceId(),
						region
				);
	}

	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<Image> getImagesWithFilter(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("filters") @NotNull @NotNullContainer @Into List<Filter> filters)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).getImagesWithFilter(filters);
	}

	/**
	 * Resolves flavors in two steps: first the service by id, then the resource-management
	 * implementation registered for that service's cloud type.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<String> getInstanceFlavorsByService(
			@ElementId("cloudServiceId") @Identity String cloudServiceId
	) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ICloudServiceOperator operator;
		// Declared and assigned separately; the effect is the same as initializing on one line.
		operator = ObjectRegistryService.registry().get(ICloudServiceOperator.class);
		CloudService service = operator.findCloudService(cloudServiceId);
		// This uses the keyed registry lookup: the cloud type id picks one IResourceManagement
		// among several registered implementations.
		IResourceManagement rm = ObjectRegistryService.registry().get(IResourceManagement.class, service.getCloudTypeId());
		// A null means no implementation is registered for the cloud type. The fault carries the
		// cloud type id so the missing type can be identified.
		if (rm == null) {
			throw ErrorCode.RESOURCEMANAGEMENT_NOT_FOUND.cloudManagerFault(
					service.getCloudTypeId()
			);
		}
		// The flavor list comes entirely from the type-specific resource management, not from the
		// service record.
		return rm.getInstanceFlavors();
	}

	/**
	 * Same shape as getImagesWithFilter, but routed to the storage operator for snapshots.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<Snapshot> getSnapshotsWithFilter(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("filters") @NotNull @NotNullContainer @Into List<Filter> filters)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).getSnapshotsWithFilter(filters);
	}

	/**
	 * Attaching is an EXEC action. The device name allows up to 128 characters, twice the 64
	 * allowed for ids.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public void attachStorage(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceId") @NotNull @Size(max = 64) String instanceId,
			@ElementId("storageId") @NotNull @Size(max = 64) String storageId,
			@ElementId("deviceName") @NotNull @Size(max = 128) String deviceName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// Only the instance id, storage id and device name reach the operator; roleId and region
		// are used only by the validator.
		ResourceUtil.getResourceOperator(IStorageOperator.class).attachStorage(instanceId, storageId, deviceName);
	}

	/**
	 * Counterpart of attachStorage with the same rights; no device name is needed to detach.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public void detachStorage(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceId") @NotNull @Size(max = 64) String instanceId,
			@ElementId("storageId") @NotNull @Size(max = 64) String storageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ResourceUtil.getResourceOperator(IStorageOperator.class).detachStorage(instanceId, storageId);
	}

	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.ADD
	})
	public CloudStorage addStorage(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("CreateStorageRequest") @NotNull @Into CreateStorageRequest request)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).createStorage(request);
	}

	/**
	 * Restoring storage needs READ plus EXEC, matching restoreInstance.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public CloudStorage restoreStorage(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("RestoreStorageRequest") @NotNull @Into RestoreStorageRequest request)
					throws CloudManagerFault,
					InvalidUserPass,
					InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).restoreStorage(request);
	}

	/**
	 * Deletion needs READ plus WRITE; only storageId is forwarded.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void removeStorage(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("storageId") @NotNull @Size(max = 64) String storageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ResourceUtil.getResourceOperator(IStorageOperator.class).removeStorage(storageId);
	}

	/**
	 * Read-only lookup of one storage entry by id.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudStorage getStorage(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("storageId") @NotNull @Size(max = 64) String storageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).getStorage(storageId);
	}

	/**
	 * Like getInstancesByRegion, the region is validated but not passed to getAllStorage.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudStorage> getStoragesByRegion(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).getAllStorage();
	}

	/**
	 * Creating a backup needs EXEC, not ADD, unlike creating the storage itself.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public CloudStorageBackup addStorageBackup(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("CreateStorageBackupRequest") @NotNull @Into CreateStorageBackupRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).createStorageBackup(request);
	}

	/**
	 * Removing a backup needs READ plus WRITE, the same as the other removals.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void removeStorageBackup(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("storageBackupId") @NotNull @Size(max = 64) String storageBackupId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ResourceUtil.getResourceOperator(IStorageOperator.class).removeStorageBackup(storageBackupId);
	}

	/**
	 * Read-only lookup of one storage backup by id.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudStorageBackup getStorageBackup(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("storageBackupId") @NotNull @Size(max = 64) String storageBackupId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).getStorageBackup(storageBackupId);
	}

	/**
	 * Delegates to the operator method spelled getAllStorageBuckup; region is not forwarded.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudStorageBackup> getStorageBackupsByRegion(
			@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IStorageOperator.class).getAllStorageBuckup();
	}

	/**
	 * Instance backups, like storage backups, need EXEC to create.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public CloudInstanceBackup addInstanceBackup(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("CreateInstanceBackupRequest") @NotNull @Into CreateInstanceBackupRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).createInstanceBackup(request);
	}

	/**
	 * Removal needs READ plus WRITE; only the backup id is forwarded.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void removeInstanceBackup(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceBackupId") @NotNull @Size(max = 64) String instanceBackupId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ResourceUtil.getResourceOperator(IInstanceOperator.class).removeInstanceBackup(instanceBackupId);
	}

	/**
	 * Read-only lookup of one instance backup by id.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudInstanceBackup getInstanceBackup(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceBackupId") @NotNull @Size(max = 64) String instanceBackupId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).getInstanceBackup(instanceBackupId);
	}

	/**
	 * Region is validated but getAllInstanceBackup is called without it.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudInstanceBackup> getInstanceBackupsByRegion(@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).getAllInstanceBackup();
	}

	/**
	 * Registering a node needs WRITE, not ADD, and uses its own "registNode" validation group for
	 * the request.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@ValidationGroup("registNode")
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public CloudInstance registNode(
			@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("RegistNodeRequest") @NotNull @Into RegistNodeRequest request)
					throws InvalidUserPass, InvalidRole, CloudManagerFault {
		return ResourceUtil.getResourceOperator(IInstanceOperator.class).registNode(request);
	}

	/**
	 * Counterpart of registNode; it takes only the instance id and has the same rights.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role_region.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void unregistNode(
			@ElementId("roleId") @Identity String roleId,
			@ElementId("region") @NotNull @Size(max = 64) String region,
			@ElementId("instanceId") @NotNull @Size(max = 64) String instanceId)
			throws InvalidUserPass, InvalidRole, CloudManagerFault {
		ResourceUtil.getResourceOperator(IInstanceOperator.class).unregistNode(instanceId);
	}

	/**
	 * Template calls are scoped by role only, so AuthorizingValidator_role is used and no region
	 * is taken.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.ADD
	})
	public CloudTemplate addTemplate(@ElementId("roleId") @Identity String roleId,
			@ElementId("CreateTemplateRequest") @NotNull @Into CreateTemplateRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(ITemplateOperator.class).createTemplate(request);
	}

	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public void removeTemplate(@ElementId("roleId") @Identity String roleId,
			@ElementId("templateId") @Identity String templateId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ResourceUtil.getResourceOperator(ITemplateOperator.class).removeTemplate(templateId);
	}

	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.WRITE
	})
	public CloudTemplate modifyTemplate(@ElementId("roleId") @Identity String roleId,
			@ElementId("ModifyTemplateRequest") @NotNull @Into ModifyTemplateRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(ITemplateOperator.class).modifyTemplate(request);
	}

	/**
	 * Read-only lookup of one template by id through findTemplate.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudTemplate getTemplate(@ElementId("roleId") @Identity String roleId,
			@ElementId("templateId") @Identity String templateId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(ITemplateOperator.class).findTemplate(templateId);
	}

	/**
	 * Returns everything findAllTemplates yields for the operator resolved for this role.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudTemplate> getTemplates(@ElementId("roleId") @Identity String roleId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ResourceUtil.getResourceOperator(ITemplateOperator.class).findAllTemplates();
	}

	/**
	 * Declares only CloudManagerFault, unlike the other template calls, so it cannot surface
	 * InvalidUserPass or InvalidRole as checked exceptions.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_role.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<String> getTemplateScripts(@ElementId("roleId") @Identity String roleId)
			throws CloudManagerFault {
		return ResourceUtil.getResourceOperator(ITemplateOperator.class).findTemplateScripts();
	}

	/**
	 * Creating account resources is limited by AuthorizingValidator_is_administrator in addition
	 * to READ plus ADD.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.ADD,
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	@CustomMethodValidation(AuthorizingValidator_is_administrator.class)
	public CloudAccountResource addAccountResource(@ElementId("CreateAccountResourceRequest") @NotNull @Into CreateAccountResourceRequest request) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// The operator comes from the registry, not ResourceUtil, because account resources do not
		// belong to one role or region.
		IAccountResourceOperator cloudAccountResourceOperator = ObjectRegistryService.registry().get(IAccountResourceOperator.class);
		return cloudAccountResourceOperator.createCloudAccountResource(request);
	}

	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.WRITE,
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudAccountResource modifyAccountResource(@ElementId("ModifyAccountResourceRequest") @NotNull @Into ModifyAccountResourceRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(IAccountResourceOperator.class).modifyCloudAccountResource(request);
	}

	/**
	 * Billing changes are treated as EXEC rather than WRITE, so a user needs a different privilege
	 * than for modifyAccountResource.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.EXEC,
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudAccountResource modifyAccountBillingDetail(
			@ElementId("ModifyAccountBillingDetailRequest") @NotNull @Into ModifyAccountBillingDetailRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(IAccountResourceOperator.class).modifyAccountBillingDetail(request);
	}

	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.WRITE,
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	@CustomMethodValidation(AuthorizingValidator_is_administrator.class)
	public void removeAccountResource(@ElementId("accountResourceId") @NotNull @ModifiableAccountResource String accountResourceId) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ObjectRegistryService.registry().get(IAccountResourceOperator.class).removeCloudAccountResource(accountResourceId);
	}

	/**
	 * The lookup is scoped to the current user by the operator method, so the same id can give
	 * different results for different callers.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudAccountResource getAccountResource(@ElementId("accountResourceId") @Identity String accountResourceId) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(IAccountResourceOperator.class).findCloudAccountResourceByCurrentUser(accountResourceId);
	}

	/**
	 * Returns only the account resources that the operator links to the current session user.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudAccountResource> getAllAccountResources() throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(IAccountResourceOperator.class).findCloudAccountResourcesByCurrentUser();
	}

	/**
	 * Read-only lookup of a cloud service by id; no custom validator is declared.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public CloudService getCloudService(@ElementId("cloudServiceId") @Identity String cloudServiceId) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudServiceOperator.class).findCloudService(cloudServiceId);
	}

	/**
	 * Returns every cloud service the operator reports, with no per-user filter in this method.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudService> getAllCloudServices() throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudServiceOperator.class).findAllCloudService();
	}

	/**
	 * Same delegation as getRegionsByService, so both endpoints return identical lists for the
	 * same id.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<CloudRegion> getCloudRegionsByService(@ElementId("cloudServiceId") @Identity String cloudServiceId) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(ICloudServiceOperator.class).findCloudRegionsByService(cloudServiceId);
	}

	/**
	 * Same two-step lookup as getInstanceFlavorsByService, ending in getStorageFlavors.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<String> getStorageFlavorsByService(@ElementId("cloudServiceId") @Identity String cloudServiceId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		ICloudServiceOperator operator = ObjectRegistryService.registry().get(ICloudServiceOperator.class);
		CloudService service = operator.findCloudService(cloudServiceId);
		// The cloud type id of the service selects which registered resource management is used.
		IResourceManagement rm = ObjectRegistryService.registry().get(IResourceManagement.class, service.getCloudTypeId());
		// Here the fault carries the cloud service id, not the cloud type id as in
		// getInstanceFlavorsByService.
		if (rm == null) {
			throw ErrorCode.RESOURCEMANAGEMENT_NOT_FOUND.cloudManagerFault(cloudServiceId);
		}
		return rm.getStorageFlavors();
	}

	/**
	 * Lifecycle hook required by IWebServiceBase; this endpoint does nothing on start.
	 */
	@Override
	public void start() {
	}

	/**
	 * Lifecycle hook required by IWebServiceBase; this endpoint does nothing on stop.
	 */
	@Override
	public void stop() {
	}

	/**
	 * AuthorizingValidator_accountresource is declared on this method before the operator lists
	 * the billing services for the account resource.
	 */
	@Override
	@CustomMethodValidation(AuthorizingValidator_accountresource.class)
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<String> getCloudServicesForBilling(@ElementId("accountResourceId") @Identity String accountResourceId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		return ObjectRegistryService.registry().get(IAccountResourceOperator.class).getCloudServicesForBilling(accountResourceId);
	}
	/**
	 * Checked against the Repository role rather than CloudManagement. The method grants the
	 * connection only if at least one of the caller's roles can see the facility, and then starts
	 * agent registration.
	 */
	@Override
	@HinemosAccessRight(roleName = "Repository", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ,
			PrivilegeConstant.SystemPrivilegeMode.EXEC
	})
	public void establishAgentConnection(@ElementId("facilityId") @Identity String facilityId) throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// 自分がノードにアクセスできるかチェック
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		// Loads every role whose user set contains the current user, so each of the caller's roles
		// can be tried in turn.
		Query query = em.createQuery("SELECT r FROM UserEntity h, RoleEntity r WHERE h.userId = :userId AND h MEMBER OF r.userEntities");
		// The user id comes from the session credential, not from the request.
		query.setParameter("userId", SessionService.current().getHinemosCredential().getUserId());
		// Stays false unless some role validates the facility; an empty role list therefore leads
		// directly to the inaccessible-node fault.
		boolean accessable = false;
		List<?> results = query.getResultList();
		// Example: the user holds roles A and B, A raises InvalidRole and B validates. The loop
		// skips A, sets accessable on B and stops.
		for (Object o : results) {
			try {
				// The cast relies on the query selecting RoleEntity rows. Success here, with no
				// exception thrown, is what counts as access.
				FacilityTreeCache.validateFacilityId(facilityId, ((RoleEntity) o).getRoleId(), true);
			} catch (FacilityNotFound e) {
				// A missing facility ends the whole call as a manager error instead of trying
				// further roles, because no role can reach a facility that does not exist.
				throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
			} catch (InvalidSetting | InvalidRole e) {
				// A setting or role rejection only rules out this role; the loop moves on to the
				// next one.
				continue;
			}
			// The first role that validates is enough, so the loop breaks without checking the
			// remaining roles.
			accessable = true;
			break;
		}
		// Reached with false when no roles were found or all were rejected; the fault names the
		// facility id.
		if (!accessable) {
			throw ErrorCode.NODE_DO_NOT_BE_ACCESSIBLE.cloudManagerFault(facilityId);
		}

		// Registration starts asynchronously, so the method can return before the agent connection
		// is actually established.
		RegistAgent.asyncRegistAgent(facilityId);
		return;
	}

	/**
	 * Lists roles that have no cloud user yet. Administrators see all such roles, other users see
	 * only their own, and internal role ids are excluded in both cases.
	 */
	@Override
	@HinemosAccessRight(roleName = "CloudManagement", right = {
			PrivilegeConstant.SystemPrivilegeMode.READ
	})
	public List<AvailableRole> getAvailableRoles() throws CloudManagerFault, InvalidUserPass, InvalidRole {
		Query query = null;
		// These role ids are never offered, whichever query branch runs.
		List<String> excludes = Arrays.asList(
				"INTERNAL",
				"HINEMOS_MODULE"
		);
		// A missing property yields null, and the null check below treats that as not an
		// administrator.
		Boolean isAdministrator = (Boolean) HinemosSessionContext.instance().getProperty("isAdministrator");
		// Only an explicit Boolean.TRUE selects the administrator query; null or false selects the
		// per-user query.
		if (isAdministrator != null && isAdministrator.booleanValue()) {
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			// The subquery drops any role id already held by a CloudUserDao row. For example, with
			// roles X, Y and INTERNAL where X already has a cloud user, only Y remains.
			query = em.createQuery("SELECT r FROM RoleEntity AS r WHERE NOT r.roleId IN :excludes AND NOT r.roleId IN (SELECT c.roleId FROM CloudUserDao AS c)");
			query.setParameter("excludes", excludes);
		} else {
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			// Adds a membership condition so the result is limited to the roles held by the
			// session user, with the same exclusions as the administrator query.
			query = em.createQuery("SELECT r FROM RoleEntity AS r, UserEntity AS h WHERE r MEMBER OF h.roleEntities AND h.userId = :userId AND NOT r.roleId IN :excludes AND NOT r.roleId IN (SELECT c.roleId FROM CloudUserDao AS c)");
			query.setParameter("userId", SessionService.current().getHinemosCredential().getUserId());
			query.setParameter("excludes", excludes);
		}
		// An empty list is returned when no role qualifies; it never returns null.
		List<AvailableRole> availableRoles = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<RoleEntity> roles = query.getResultList();
		// Each RoleEntity becomes an AvailableRole holding only its id and name.
		for (RoleEntity r : roles) {
			availableRoles.add(new AvailableRole(r.getRoleId(), r.getRoleName()));
		}
		return availableRoles;
	}
}
