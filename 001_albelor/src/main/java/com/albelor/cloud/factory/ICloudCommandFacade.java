/*
 * Declares the operations callers use to manage a cloud account. These cover billing alarms, cloud
 * users, cloud types, security groups and IP permissions, instances, regions and lookups, storage,
 * instance and storage backups, attach and detach, node registration and templates. Many
 * operations name the target by an xmlId string, often together with a resource id. Some find
 * methods take only a region name, and the findAll and getAll methods take no arguments. Every
 * method except setSessionContext declares CloudManagerFault. Results are single beans, arrays of
 * beans or plain strings, never collections.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.AvailabilityZone;
import com.albelor.cloud.bean.BillingAlarm;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CloudType;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.GroupIdentifier;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.IpPermission;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.bean.Region;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Subnet;

import javax.ejb.SessionContext;

public interface ICloudCommandFacade {

	public CloudUser getCurrentCloudUserInfo() throws CloudManagerFault;

	/**
	 * Takes an EJB SessionContext; it is the only method here that declares no CloudManagerFault.
	 */
	public void setSessionContext(SessionContext context);

	// ************************************************
	// BillingAlarm operation
	// ************************************************
	public BillingAlarm createBillingAlarm(BillingAlarm request) throws CloudManagerFault;

	/**
	 * Billing alarms are looked up and removed by an xmlId string, while create and modify take a
	 * whole BillingAlarm bean.
	 */
	public BillingAlarm findBillingAlarm(String xmlId) throws CloudManagerFault;

	public void removeBillingAlarm(String xmlId) throws CloudManagerFault;

	public BillingAlarm[] findAllBillingAlarm() throws CloudManagerFault;

	public void modifyBillingAlarm(BillingAlarm request) throws CloudManagerFault;

	// ************************************************
	// CloudUser operation
	// ************************************************
	public CloudUser createCloudUser(CloudUser newUserInfo) throws CloudManagerFault;

	public CloudUser findCloudUser(String xmlId) throws CloudManagerFault;

	/**
	 * Takes an array of Filter beans, the same name-and-values type that the Describe request
	 * classes turn into SDK filters.
	 */
	public CloudUser[] findCloudUsers(Filter[] filters) throws CloudManagerFault;

	public void removeCloudUser(String xmlId) throws CloudManagerFault;

	public CloudUser[] findAllCloudUser() throws CloudManagerFault;

	public void modifyCloudUser(CloudUser request) throws CloudManagerFault;

	// ************************************************
	// CloudType operation
	// ************************************************
	public CloudType[] findAllCloudType() throws CloudManagerFault;

	// ************************************************
	// CloudSecurityGroup operation
	// ************************************************
	public SecurityGroup addSecurityGroup(String xmlId, SecurityGroup request) throws CloudManagerFault;

	/**
	 * Security groups are removed by xmlId plus group id; adding returns the resulting
	 * SecurityGroup bean.
	 */
	public void removeSecurityGroup(String xmlId, String groupId) throws CloudManagerFault;

	public SecurityGroup[] getSecurityGroups(String xmlId, Filter[] filter) throws CloudManagerFault;
	/**
	 * This lookup takes only a region name, with no xmlId.
	 */
	public SecurityGroup[] getSecurityGroupsByRegion(String region) throws CloudManagerFault;

	/**
	 * Authorizing returns an IpPermission, while revoking returns nothing; both name the group by
	 * xmlId and group id.
	 */
	public IpPermission authorizeIpPermission(String xmlId, String groupId, IpPermission request) throws CloudManagerFault;

	public void revokeIpPermission(String xmlId, String groupId, IpPermission request) throws CloudManagerFault;

	// ************************************************
	// CloudInstance operation
	// ************************************************
	public CloudInstance createInstance(CreateInstanceRequest request) throws CloudManagerFault;

	/**
	 * Instances can be created from a plain request, a template request or a restore request; all
	 * three return a CloudInstance.
	 */
	public CloudInstance createInstanceByTemplate(CreateInstanceByTemplateRequest request) throws CloudManagerFault;

	public CloudInstance restoreInstance(RestoreInstanceRequest createInstanceRequest) throws CloudManagerFault;

	public CloudInstance findInstance(String xmlId, String instanceId) throws CloudManagerFault;

	/**
	 * Region-scoped lookup returning an array, in contrast to findInstance, which needs xmlId and
	 * instance id.
	 */
	public CloudInstance[] findInstancesByRegion(String region) throws CloudManagerFault;

	public void removeInstance(String xmlId, String instanceId) throws CloudManagerFault;

	/**
	 * Start and stop each take their own request bean and return an InstanceStateChange.
	 */
	public InstanceStateChange startInstance(StartInstanceRequest request) throws CloudManagerFault;

	public InstanceStateChange stopInstance(StopInstanceRequest request) throws CloudManagerFault;

	// ************************************************
	// Regions/AvailabilityZone operation
	// ************************************************
	public Region[] getAllRegion() throws CloudManagerFault;

	/**
	 * Lookups below take an xmlId, and most also take a Filter array; getAllInstanceType takes
	 * nothing and returns names as strings.
	 */
	public AvailabilityZone[] getAvailabilityZones(String xmlId) throws CloudManagerFault;

	public Subnet[] getSubnets(String xmlId, Filter[] describeSubnetsRequest) throws CloudManagerFault;

	public Image[] getImages(String xmlId, Filter[] describeImagesRequest) throws CloudManagerFault;

	public GroupIdentifier[] getGroupIdentifiers(String xmlId, Filter[] describeSecurityGroupsRequest) throws CloudManagerFault;

	public String[] getAllInstanceType() throws CloudManagerFault;

	/**
	 * Returns KeyPair beans despite the method name, matching what DescribeKeyPairsResult holds.
	 */
	public KeyPair[] getKeyNames(String xmlId) throws CloudManagerFault;


	// ************************************************
	// Storage operation
	// ************************************************
	public CloudStorage createStorage(CreateStorageRequest createStorageRequest) throws CloudManagerFault;

	/**
	 * Restoring storage takes the same CreateStorageRequest type as createStorage.
	 */
	public CloudStorage restoreStorage(CreateStorageRequest createStorageRequest) throws CloudManagerFault;

	public CloudStorage findStorage(String xmlId, String storageId) throws CloudManagerFault;

	public CloudStorage[] findStoragesByRegion(String region) throws CloudManagerFault;

	public void removeStorage(String xmlId, String storageId) throws CloudManagerFault;

	// ************************************************
	// CloudInstanceBackup operation
	// ************************************************
	public CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest createInstanceBackupRequest) throws CloudManagerFault;

	/**
	 * Declared with the instance backup operations, but it takes a CreateStorageBackupRequest and
	 * returns a CloudStorageBackup.
	 */
	public CloudStorageBackup createStorageBackup(CreateStorageBackupRequest createStorageBackupRequest) throws CloudManagerFault;

	public CloudInstanceBackup findInstanceBackup(String xmlId, String snapshotId) throws CloudManagerFault;

	public CloudInstanceBackup[] findInstanceBackupsByRegion(String region) throws CloudManagerFault;

	/**
	 * Backups are removed by xmlId plus snapshot id.
	 */
	public void removeInstanceBackup(String xmlId, String snapshotId) throws CloudManagerFault;

	public CloudInstanceBackup[] findAllInstanceBackup() throws CloudManagerFault;

	// ************************************************
	// CloudStorageBackup operation
	// ************************************************
	public CloudStorageBackup findStorageBackup(String xmlId, String snapshotId) throws CloudManagerFault;

	public CloudStorageBackup[] findStorageBackupsByRegion(String region) throws CloudManagerFault;

	public void removeStorageBackup(String xmlId, String snapshotId) throws CloudManagerFault;

	/**
	 * Returns every storage backup as an array, with no region or xmlId argument.
	 */
	public CloudStorageBackup[] findAllStorageBackup() throws CloudManagerFault;


	//password operation
	public String getWindowsPassword(String xmlId, String instanceId) throws CloudManagerFault;

	/**
	 * Takes a Filter array and returns Snapshot beans, the same bean type that the snapshot
	 * describe requests produce.
	 */
	public Snapshot[] getSnapshots(String xmlId, Filter[] snapshots) throws CloudManagerFault;

	//VolumeType operation
	public String[] getAllVolumeType() throws CloudManagerFault;

	//ServiceName operation
	public String[] getAllServiceName() throws CloudManagerFault;

	// attach && detach
	public void attachStorage(String xmlId, String instanceId, String volumeId, String device) throws CloudManagerFault;

	/**
	 * Detaching takes no device name, unlike attachStorage.
	 */
	public void detachStorage(String xmlId, String instanceId, String volumeId) throws CloudManagerFault;

	// register && unregister
	public CloudInstance registNode(RegistNodeRequest createInstanceRequest) throws CloudManagerFault;

	/**
	 * Unregistering takes xmlId and instance id, while registNode takes a whole RegistNodeRequest
	 * and returns a CloudInstance.
	 */
	public void unregistNode(String xmlId, String instanceId) throws CloudManagerFault;

	//update
	public void update() throws CloudManagerFault;

	// ************************************************
	// CloudTemplate operation
	// ************************************************
	public CloudTemplate createTemplate(CloudTemplate template) throws CloudManagerFault;

	/**
	 * Templates are looked up and removed by xmlId, while create and modify take a CloudTemplate
	 * bean.
	 */
	public CloudTemplate findTemplate(String xmlId) throws CloudManagerFault;

	public void modifyTemplate(CloudTemplate template) throws CloudManagerFault;

	public void removeTemplate(String xmlId) throws CloudManagerFault;

	public CloudTemplate[] findAllTemplates() throws CloudManagerFault;

	/**
	 * Returns script names as strings and takes no template id.
	 */
	public String[] findTemplateScripts() throws CloudManagerFault;
}
