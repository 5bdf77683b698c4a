/*
 * Declares the local business view of the cloud controller session bean. Callers in the same JVM
 * obtain it from CloudControllerLocalHome.create() and invoke these methods, which the container
 * routes to the same-named methods of CloudControllerBean. Because this is an EJBLocalObject,
 * arguments and results are passed by reference rather than copied, so a request or returned bean
 * that a caller changes after the call is the same object the bean saw. Each signature here has to
 * match the bean's by name, parameter types and return type, and the bean may not declare a
 * checked exception missing from the matching throws clause.
 */
package com.albelor.cloud.ejb.session;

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
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Subnet;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;
import com.albelor.fault.NotifyNotFound;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Extends EJBLocalObject, so these methods declare no RemoteException and the container supplies
 * the implementing object.
 */
public interface CloudControllerLocal extends javax.ejb.EJBLocalObject {

	// Instances

	com.albelor.cloud.bean.CloudInstance createInstance(com.albelor.cloud.bean.CreateInstanceRequest request) throws com.albelor.cloud.bean.CloudManagerFault, com.albelor.cloud.validation.ValidationFault, javax.ejb.CreateException, javax.naming.NamingException, com.albelor.fault.HinemosUnknown, javax.ejb.FinderException, com.albelor.fault.FacilityDuplicate, com.albelor.fault.InvalidSetting;

	/**
	 * Declares the same exceptions as createInstance; only the request type differs.
	 */
	com.albelor.cloud.bean.CloudInstance createInstanceByTemplate(com.albelor.cloud.bean.CreateInstanceByTemplateRequest request) throws CloudManagerFault, ValidationFault, javax.ejb.CreateException, javax.naming.NamingException, com.albelor.fault.HinemosUnknown, javax.ejb.FinderException, com.albelor.fault.FacilityDuplicate, com.albelor.fault.InvalidSetting;

	/**
	 * Only CloudManagerFault is declared, matching the bean method.
	 */
	com.albelor.cloud.bean.CloudInstance restoreInstance(com.albelor.cloud.bean.RestoreInstanceRequest request)
			throws CloudManagerFault;

	/**
	 * The region comes first and the instance id second, the order used by every region-scoped
	 * method here.
	 */
	com.albelor.cloud.bean.CloudInstance findInstance(java.lang.String region, java.lang.String instanceId)
			throws CloudManagerFault, javax.naming.NamingException, javax.ejb.FinderException, com.albelor.fault.NotifyNotFound,
					com.albelor.fault.HinemosUnknown, javax.ejb.CreateException, com.albelor.cloud.validation.ValidationFault;

	/**
	 * The explicit public modifier has no effect, because interface methods are public anyway.
	 */
	public void removeInstance(java.lang.String region, java.lang.String instanceId)
			throws com.albelor.fault.HinemosUnknown, ValidationFault, CloudManagerFault;

	/**
	 * Declares seven exceptions, whereas the storage listings below declare only
	 * CloudManagerFault.
	 */
	com.albelor.cloud.bean.CloudInstance[] findInstancesByRegion(java.lang.String regionName)
			throws CloudManagerFault, javax.naming.NamingException, javax.ejb.FinderException, com.albelor.fault.HinemosUnknown,
					com.albelor.fault.NotifyNotFound, javax.ejb.CreateException, com.albelor.cloud.validation.ValidationFault;

	// BillingAlarm

	com.albelor.cloud.bean.BillingAlarm createBillingAlarm(com.albelor.cloud.bean.BillingAlarm alarm)
			throws CloudManagerFault, javax.ejb.CreateException, javax.naming.NamingException, com.albelor.fault.HinemosUnknown,
					com.albelor.cloud.validation.ValidationFault;

	/**
	 * One of only two methods here that declare InvalidUserPass and InvalidRole.
	 */
	InstanceStateChange startInstance(StartInstanceRequest request) throws CloudManagerFault, HinemosUnknown, InvalidUserPass,
			InvalidRole, ValidationFault, NamingException, FinderException;

	/**
	 * Has the same throws list as startInstance.
	 */
	InstanceStateChange stopInstance(StopInstanceRequest request) throws CloudManagerFault, HinemosUnknown, InvalidUserPass,
			InvalidRole, ValidationFault, NamingException, FinderException;

	BillingAlarm findBillingAlarm(String alarmId) throws CloudManagerFault;

	void removeBillingAlarm(String alarmId) throws CloudManagerFault;

	BillingAlarm[] findAllBillingAlarm() throws CloudManagerFault;

	/**
	 * Returns nothing, so the result has to be reread through findBillingAlarm.
	 */
	void modifyBillingAlarm(BillingAlarm ba) throws CloudManagerFault;

	CloudUser createCloudUser(CloudUser cu) throws CloudManagerFault;

	CloudUser findCloudUser(String cloudUserId) throws CloudManagerFault;

	void removeCloudUser(String cludUserId) throws CloudManagerFault;

	/**
	 * The filter array is passed by reference to the bean unchanged.
	 */
	CloudUser[] findCloudUsers(Filter[] filters) throws CloudManagerFault;

	CloudUser[] findAllCloudUser() throws CloudManagerFault;

	void modifyCloudUser(CloudUser cu) throws CloudManagerFault;

	/**
	 * Takes no arguments but declares six checked exceptions.
	 */
	CloudType[] findAllCloudType() throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, NotifyNotFound,
			CreateException;

	/**
	 * The returned group comes from the bean and may differ from the argument.
	 */
	SecurityGroup addSecurityGroup(String regionName, SecurityGroup group) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, CreateException, ValidationFault;

	void removeSecurityGroup(String regionName, String securityGroupId) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, ValidationFault;

	SecurityGroup[] getSecurityGroupsByRegion(String regionName) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, ValidationFault;

	SecurityGroup[] getSecurityGroups(String regionName, Filter[] filters) throws CloudManagerFault;

	/**
	 * Returns an IpPermission, while revokeIpPermission, which takes the same arguments, returns
	 * nothing.
	 */
	IpPermission authorizeIpPermission(String regionName, String securityGroupId, IpPermission permission) throws CloudManagerFault,
			NamingException, FinderException, HinemosUnknown, CreateException, ValidationFault;

	void revokeIpPermission(String regionName, String securityGroupId, IpPermission permission) throws CloudManagerFault;

	Region[] getAllRegion() throws CloudManagerFault;

	AvailabilityZone[] getAvailabilityZones(String region) throws CloudManagerFault, HinemosUnknown, ValidationFault;

	Image[] getImages(String region, Filter[] filter) throws CloudManagerFault, HinemosUnknown, ValidationFault;

	GroupIdentifier[] getGroupIdentifiers(String regionName, Filter[] filters) throws CloudManagerFault;

	String[] getAllInstanceType() throws CloudManagerFault, HinemosUnknown, ValidationFault;

	KeyPair[] getKeyNames(String region) throws CloudManagerFault, HinemosUnknown, ValidationFault;

	CloudStorage createStorage(CreateStorageRequest request) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, ValidationFault, NotifyNotFound, CreateException;

	/**
	 * Uses the same request type as createStorage but a narrower throws clause.
	 */
	CloudStorage restoreStorage(CreateStorageRequest request) throws CloudManagerFault;

	CloudStorage findStorage(String region, String storageId) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, ValidationFault, NotifyNotFound, CreateException;

	void removeStorage(String region, String storageId) throws CloudManagerFault;

	CloudStorage[] findStoragesByRegion(String regionName) throws CloudManagerFault;

	CloudStorageBackup createStorageBackup(CreateStorageBackupRequest request) throws CloudManagerFault, NamingException,
			FinderException, HinemosUnknown, ValidationFault, NotifyNotFound, CreateException;

	/**
	 * The second argument is a snapshot id.
	 */
	CloudStorageBackup findStorageBackup(String region, String snapshotId) throws CloudManagerFault;

	void removeStorageBackup(String region, String snapshotId) throws CloudManagerFault;

	CloudStorageBackup[] findStorageBackupsByRegion(String regionName) throws CloudManagerFault;

	CloudStorageBackup[] findAllStorageBackup() throws CloudManagerFault;

	CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request) throws CloudManagerFault;

	/**
	 * The second argument is an image id.
	 */
	CloudInstanceBackup findInstanceBackup(String region, String imageId) throws CloudManagerFault;

	void removeInstanceBackup(String region, String imageId) throws CloudManagerFault;

	/**
	 * Declares seven exceptions, unlike findStorageBackupsByRegion.
	 */
	CloudInstanceBackup[] findInstanceBackupsByRegion(String regionName) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, ValidationFault, NotifyNotFound, CreateException;

	Subnet[] getSubnets(String regionName, Filter[] filters) throws CloudManagerFault;

	String getWindowsPassword(String region, String instanceId) throws CloudManagerFault;

	Snapshot[] getSnapshots(String region, Filter[] filter) throws CloudManagerFault;

	String[] getAllVolumeType() throws CloudManagerFault;

	/**
	 * All four arguments are strings, so the compiler does not enforce the order region, instance,
	 * volume, device.
	 */
	void attachStorage(String region, String instanceId, String volumeId, String device) throws CloudManagerFault;

	/**
	 * Takes no device argument, unlike attachStorage.
	 */
	void detachStorage(String regionName, String instanceId, String volumeId) throws CloudManagerFault;

	/**
	 * Takes a request object, while unregistNode takes region and instance id.
	 */
	CloudInstance registNode(RegistNodeRequest request) throws CloudManagerFault;

	void unregistNode(String regionName, String instanceId) throws CloudManagerFault;

	String[] getAllServiceName() throws CloudManagerFault;

	/**
	 * Takes no arguments, returns nothing and declares only CloudManagerFault.
	 */
	void update() throws CloudManagerFault;

	/**
	 * Declares the same seven exceptions as createStorage.
	 */
	CloudTemplate createTemplate(CloudTemplate template) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault, NotifyNotFound, CreateException;

	CloudTemplate findTemplate(String templateId) throws CloudManagerFault;

	void modifyTemplate(CloudTemplate template) throws CloudManagerFault;

	void removeTemplate(String templateId) throws CloudManagerFault;

	CloudTemplate[] findAllTemplates() throws CloudManagerFault;
	
	/**
	 * Takes no template id, so the result is not tied to one template.
	 */
	String[] findTemplateScripts() throws CloudManagerFault;

}
