/*
 * Declares the SOAP contract of a cloud management web service, where each method becomes one
 * operation in the generated WSDL under a single target namespace. The operations cover instances,
 * storage volumes and their backups, billing alarms, cloud users and templates, plus lookup lists
 * such as regions, zones, images, subnets, security groups and key pairs. Callers pass either a
 * request bean or a region name with a resource id, and get back beans or lists of beans. The
 * checked exceptions each method declares become that operation's SOAP faults. The interface holds
 * no state, so all behaviour comes from the class that implements it.
 */
package com.albelor.ws.cloud;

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
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.bean.Region;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Subnet;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The targetNamespace sets the XML namespace of the WSDL, the operations and their wrapper
 * elements. Changing it breaks clients built against the current contract, even if no method
 * changes.
 */
@WebService(targetNamespace = "http://cloud.ws.albelor.com")
public interface CloudEndpoint {
	@WebMethod
	CloudInstance addInstance(
			@WebParam(name = "request") CreateInstanceRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudInstance addInstanceByTemplate(CreateInstanceByTemplateRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Restoring takes its own request type and returns the resulting CloudInstance, matching the
	 * shape of addInstance.
	 */
	@WebMethod
	CloudInstance restoreInstance(
			@WebParam(name = "request") RestoreInstanceRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;
	/**
	 * This operation names its region element "region", while the other instance operations use
	 * "regionName". A client that reuses the regionName element here sends a parameter the service
	 * will not bind.
	 */
	@WebMethod
	void removeInstance(
			@WebParam(name = "region") String region,
			@WebParam(name = "instanceId") String instanceId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudInstance getInstance(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "instanceId") String instanceId) throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudInstance> getInstancesByRegion(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Starting and stopping return an InstanceStateChange rather than a full CloudInstance, so
	 * callers get the state transition and not the updated instance.
	 */
	@WebMethod
	InstanceStateChange startInstance(
			@WebParam(name = "request") StartInstanceRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	InstanceStateChange stopInstance(
			@WebParam(name = "request") StopInstanceRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Only CloudManagerFault is declared here, so this operation's WSDL carries no
	 * InvalidUserPass, InvalidRole or ValidationFault faults, unlike the other billing alarm
	 * operations.
	 */
	@WebMethod
	BillingAlarm addBillingAlarm(
			@WebParam(name = "alarm") BillingAlarm alarm
			) throws CloudManagerFault;

	@WebMethod
	BillingAlarm getBillingAlarm(
			@WebParam(name = "alarmId") String alarmId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	void removeBillingAlarm(
			@WebParam(name = "alarmId") String alarmId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * The no-argument list operations, such as this one, declare no ValidationFault because they
	 * take no input to validate. Authentication and role faults still apply.
	 */
	@WebMethod
	List<BillingAlarm> getAllBillingAlarm()
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	BillingAlarm modifyBillingAlarm(
			@WebParam(name = "billingAlarm") BillingAlarm billingAlarm)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudUser addCloudUser(
			@WebParam(name = "cloudUser") CloudUser cloudUser)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudUser getCloudUser(
			@WebParam(name = "userId") String userId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Users are selected by a list of Filter beans sent under the element name "filters". The same
	 * shape is reused by the subnet, image and security group lookups.
	 */
	@WebMethod
	List<CloudUser> getCloudUsers(
			@WebParam(name = "filters") List<Filter> filters)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	void removeCloudUser(
			@WebParam(name = "userId") String userId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudUser> getAllCloudUser(
			)
					throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	CloudUser modifyCloudUser(
			@WebParam(name = "cloudUser") CloudUser cloudUser)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudType> getAllCloudType()
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Subnets, images and security groups are looked up by region name plus a Filter list.
	 */
	@WebMethod
	List<Subnet> getSubnets(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "filters") List<Filter> filters)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<Region> getAllRegion()
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	List<AvailabilityZone> getAvailabilityZones(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<Image> getImages(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "filters") List<Filter> filters)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Security groups can also be listed for a whole region without filters.
	 */
	@WebMethod
	List<SecurityGroup> getSecurityGroupsByRegion(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<SecurityGroup> getSecurityGroups(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "filters") List<Filter> filters)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<String> getAllInstanceType(
			)
					throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	List<String> getAllServiceName() throws InvalidUserPass, InvalidRole, CloudManagerFault;

	@WebMethod
	List<KeyPair> getKeyNames(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * The password comes back as a plain String for one instance, addressed by region name and
	 * instance id.
	 */
	@WebMethod
	String getWindowsPassword(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "instanceId") String instanceId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * This filter list is sent under the singular element name "filter", not "filters" as in the
	 * other filtered lookups.
	 */
	@WebMethod
	List<Snapshot> getSnapshots(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "filter") List<Filter> filter)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<String> getAllVolumeType(
			)
					throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	void attachStorage(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "instanceId") String instanceId,
			@WebParam(name = "storageId") String storageId,
			@WebParam(name = "device") String device)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	void detachStorage(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "instanceId") String instanceId,
			@WebParam(name = "storageId") String storageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudStorage addStorage(
			@WebParam(name = "request") CreateStorageRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;
	/**
	 * Restoring storage takes the same CreateStorageRequest type as addStorage. On the wire the
	 * two operations differ only by operation name, so the bean alone does not show which one was
	 * called.
	 */
	@WebMethod
	CloudStorage restoreStorage(
			@WebParam(name = "request") CreateStorageRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;
	@WebMethod
	void removeStorage(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "storageId") String storageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudStorage getStorage(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "storageId") String storageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudStorage> getStoragesByRegion(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudStorageBackup addStorageBackup(
			@WebParam(name = "request") CreateStorageBackupRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Storage backups are addressed by a snapshotId within a region, so the region name must match
	 * the one the snapshot lives in.
	 */
	@WebMethod
	void removeStorageBackup(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "snapshotId") String snapshotId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudStorageBackup getStorageBackup(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "snapshotId") String snapshotId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudStorageBackup> getStorageBackupsByRegion(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudInstanceBackup addInstanceBackup(
			@WebParam(name = "request") CreateInstanceBackupRequest request)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * Instance backups are addressed by an imageId within a region, in parallel with the
	 * snapshotId used for storage backups.
	 */
	@WebMethod
	void removeInstanceBackup(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "imageId") String imageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudInstanceBackup getInstanceBackup(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "imageId") String imageId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudInstanceBackup> getInstanceBackupsByRegion(
			@WebParam(name = "regionName") String regionName)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	/**
	 * The Java parameter is named registNodeRequest, but the wire element is "request", the name
	 * given by the annotation.
	 */
	@WebMethod
	CloudInstance registNode(
			@WebParam(name = "request") RegistNodeRequest registNodeRequest)
					throws InvalidUserPass, InvalidRole, ValidationFault, CloudManagerFault;

	/**
	 * Unregistering addresses the node by region name and instance id, the same pair that
	 * removeInstance uses, though here the region element is named regionName.
	 */
	@WebMethod
	void unregistNode(
			@WebParam(name = "regionName") String regionName,
			@WebParam(name = "instanceId") String instanceId)
					throws InvalidUserPass, InvalidRole, ValidationFault, CloudManagerFault;
	/**
	 * Templates are identified by templateId alone, with no region parameter. modifyTemplate
	 * returns nothing, while addTemplate returns the stored template.
	 */
	@WebMethod
	CloudTemplate addTemplate(
			@WebParam(name = "template") CloudTemplate template)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	void removeTemplate(
			@WebParam(name = "templateId") String templateId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	void modifyTemplate(
			@WebParam(name = "template") CloudTemplate template)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	CloudTemplate getTemplate(
			@WebParam(name = "templateId") String templateId)
					throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault;

	@WebMethod
	List<CloudTemplate> getAllTemplates()
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Like addBillingAlarm, this operation declares only CloudManagerFault, so its WSDL has no
	 * authentication, role or validation faults.
	 */
	@WebMethod
	List<String> getTemplateScripts()
			throws CloudManagerFault;
}
