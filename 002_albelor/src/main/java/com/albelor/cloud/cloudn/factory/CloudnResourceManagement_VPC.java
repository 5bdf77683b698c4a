/*
 * Implements resource management for the Cloudn VPC compute service. Generic instance, storage,
 * snapshot, image and backup operations become calls on a CloudnCompute REST client, and the
 * returned VirtualMachine, Volume, Snapshot and Template records are converted into
 * IResourceManagement beans. Create operations register rollback actions with the current
 * SessionService, so cloud objects made earlier in a failed transaction are destroyed, deleted or
 * detached again. Backup metadata is kept as JSON in getStore(): storage backups are keyed by
 * snapshot id and instance backups by the composite templateId+zone id. The list methods prune
 * store entries whose cloud object has vanished. Asynchronous jobs go to
 * CloudnAsynchJobTrackingOperator or a scheduled poller, and database lookups decide which
 * stopping instances are visible and which stored storages have migrated.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.Filter;
import com.albelor.cloud.ICloudContext;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.Messages;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.PlatformKind;
import com.albelor.cloud.bean.StorageAttachmentStateKind;
import com.albelor.cloud.bean.StorageStateKind;
import com.albelor.cloud.bean.Tag;
import com.albelor.cloud.cloudn.CloudnOptionPropertyConstants;
import com.albelor.cloud.cloudn.rest.AttachVolumeResponse;
import com.albelor.cloud.cloudn.rest.CloudnCompute;
import com.albelor.cloud.cloudn.rest.CreateSnapshotRequest;
import com.albelor.cloud.cloudn.rest.CreateSnapshotResponse;
import com.albelor.cloud.cloudn.rest.CreateTagsRequest;
import com.albelor.cloud.cloudn.rest.CreateTemplateRequest;
import com.albelor.cloud.cloudn.rest.CreateTemplateResponse;
import com.albelor.cloud.cloudn.rest.CreateVolumeRequest;
import com.albelor.cloud.cloudn.rest.CreateVolumeResponse;
import com.albelor.cloud.cloudn.rest.DeployVirtualMachineRequest;
import com.albelor.cloud.cloudn.rest.DeployVirtualMachineResponse;
import com.albelor.cloud.cloudn.rest.DestroyVirtualMachineResponse;
import com.albelor.cloud.cloudn.rest.DetachVolumeRequest;
import com.albelor.cloud.cloudn.rest.ListDiskOfferingsResponse;
import com.albelor.cloud.cloudn.rest.ListOSTypesResponse;
import com.albelor.cloud.cloudn.rest.ListOsTypesRequest;
import com.albelor.cloud.cloudn.rest.ListPublicIpAddressesResponse;
import com.albelor.cloud.cloudn.rest.ListSnapshotsRequest;
import com.albelor.cloud.cloudn.rest.ListSnapshotsResponse;
import com.albelor.cloud.cloudn.rest.ListTemplateRequest;
import com.albelor.cloud.cloudn.rest.ListTemplatesResponse;
import com.albelor.cloud.cloudn.rest.ListVirtualMachinesRequest;
import com.albelor.cloud.cloudn.rest.ListVirtualMachinesResponse;
import com.albelor.cloud.cloudn.rest.ListVolumesRequest;
import com.albelor.cloud.cloudn.rest.ListVolumesResponse;
import com.albelor.cloud.cloudn.rest.Nic;
import com.albelor.cloud.cloudn.rest.QueryAsyncJobResultResponse;
import com.albelor.cloud.cloudn.rest.RTag;
import com.albelor.cloud.cloudn.rest.Snapshot;
import com.albelor.cloud.cloudn.rest.Template;
import com.albelor.cloud.cloudn.rest.VirtualMachine;
import com.albelor.cloud.cloudn.rest.Volume;
import com.albelor.cloud.cloudn.rest.Zone;
import com.albelor.cloud.cloudn.rest.api.RestfulApplicationException;
import com.albelor.cloud.cloudn.util.Cider;
import com.albelor.cloud.cloudn.util.CloudnUtil;
import com.albelor.cloud.dao.CloudInstanceDao;
import com.albelor.cloud.dao.CloudStorageDao;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.TransactionException;
import com.albelor.cloud.persistence.Transactional;
import com.albelor.cloud.util.Tuple;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Many methods read the cloud context, the entity manager or the rollback list from
 * SessionService.current(), so they are meant to run inside an active session.
 */
@Transactional(Transactional.TransactionType.Supported)
@NonNullByDefault(false)
public class CloudnResourceManagement_VPC extends CloudnResourceManagementBase {

	/**
	 * Placeholder host name that setupIpAddress writes into each instance it fills in; no host
	 * name is read from the VM.
	 */
	public static String TEMP_HOSTNAME = "TEMP-HOSTNAME";
	/**
	 * Resource-type labels put on the returned beans; RT_InstanceBackup and RT_StorageBackup also
	 * serve as the namespaces under which backup JSON is kept in getStore().
	 */
	public static String RT_Instance = "COMPUTE";
	public static String RT_Image = "COMPUTE_Template";
	public static String RT_Storage = "COMPUTE_Volume";
	public static String RT_Snapshot = "COMPUTE_Snapshot";
	public static String RT_LoadBalancer = "LBA";
	public static String RT_InstanceBackup = "InstanceBackup";
	public static String RT_StorageBackup = "StorageBackup";

	/**
	 * One data volume captured by an instance backup: its name and id at backup time and the id of
	 * the snapshot taken of it. It is serialised inside BackupedInstanceDetail, so Jackson needs
	 * the no-argument constructor.
	 */
	public static class AttachedStorage {
		public AttachedStorage() {
		}

		public AttachedStorage(String name, String storageId, String snapshotId) {
			this.name = name;
			this.storageId = storageId;
			this.snapshotId = snapshotId;
		}

		public String name;
		public String storageId;
		public String snapshotId;
	}

	/**
	 * JSON record stored under RT_InstanceBackup by registStoredInstanceBackupData and read back
	 * by restore, listing and deletion. Its flavor holds the service offering id, and tags and
	 * instanceDetail carry what internalRestoreInstance reapplies.
	 */
	public static class BackupedInstanceDetail {
		public String instanceId;
		public String name;
		public String flavor;
		public String zone;
		public List<AttachedStorage> attachedStorages;
		public List<Tag> tags;
		public Date createTime;
		public InstanceDetail instanceDetail;
	}

	/**
	 * JSON record stored under RT_StorageBackup and keyed by snapshot id. createStorageBackup
	 * writes it, and restoreStorage and the storage-backup getters read it back.
	 */
	public static class BackupedStorageDetail {
		public String storageId;
		public String name;
		public String flavor;
		public String zone;
		public Integer size;
		public Date createTime;
		public String description;
		public StorageDetail storageDetail;
	}

	/**
	 * Extra data kept with a storage backup, currently the source volume name; it is handed out
	 * again as a JSON string in BackupedData.
	 */
	public static class StorageDetail {
		public String volumeName;
	}

	/**
	 * Maps a Cloudn VM state string to InstanceStateKind. A few Cloudn-only names are translated
	 * first, then the state is compared case-insensitively with each kind's label. An unmatched or
	 * null state throws InternalManagerError carrying the raw text. Example: Expunging becomes
	 * shutting_down, while Destroyed, Error and Expunged all become terminated.
	 */
	protected InstanceStateKind instanceStateKind(String state) {
		if ("Destroyed".equals(state)) {
			return InstanceStateKind.terminated;
		}
		if ("Starting".equals(state)) {
			return InstanceStateKind.pending;
		}
		if ("Error".equals(state)) {
			return InstanceStateKind.terminated;
		}
		if ("Expunging".equals(state)) {
			return InstanceStateKind.shutting_down;
		}
		if ("Expunged".equals(state)) {
			return InstanceStateKind.terminated;
		}
		if ("Migrating".equals(state)) {
			return InstanceStateKind.pending;
		}

		for (InstanceStateKind stateKind : InstanceStateKind.values()) {
			if (stateKind.label().equalsIgnoreCase(state))
				return stateKind;
		}
		throw new InternalManagerError(state);
	}

	/**
	 * Builds the REST client for this account from the credential keys and the location of the
	 * region endpoint registered under getComputeId().
	 */
	@NonNull
	protected CloudnCompute getCloudnEndpoint() throws CloudManagerFault {
		return CloudnUtil.getCloudnEndpoint(CloudnCompute.class, getCledential().getAccessKey(),
				getCledential().getSecretKey(), getRegion().getEndpoint(getComputeId()).getLocation());
	}

	/**
	 * Fetches the region's service offerings as a map; getInstanceFlavorInternal looks up the
	 * caller's flavor string as a key of this map.
	 */
	@NonNull
	protected Map<String, com.albelor.cloud.cloudn.rest.ListServiceOfferingsResponse.ServiceOffering> getInstanceFlavorsInternal()
			throws CloudManagerFault {
		return CloudnUtil.getInstanceFlavors(getCledential().getAccessKey(), getCledential().getSecretKey(),
				getRegion().getEndpoint(getComputeId()).getLocation());
	}

	/**
	 * Refetches the whole offering map and resolves one key, turning a missing key into a
	 * SERVICE_OFFERING_NOT_FONUD fault instead of returning null.
	 */
	@NonNull
	protected com.albelor.cloud.cloudn.rest.ListServiceOfferingsResponse.ServiceOffering getInstanceFlavorInternal(
			@NonNull String name) throws CloudManagerFault {
		com.albelor.cloud.cloudn.rest.ListServiceOfferingsResponse.ServiceOffering offering = getInstanceFlavorsInternal()
				.get(name);
		if (offering == null) {
			throw com.albelor.cloud.cloudn.ErrorCode.SERVICE_OFFERING_NOT_FONUD.cloudManagerFault(name);
		}
		return offering;
	}

	/**
	 * Fetches the region's disk offerings as a map keyed the way getStorageFlavorInternal looks
	 * them up.
	 */
	@NonNull
	protected Map<String, com.albelor.cloud.cloudn.rest.ListDiskOfferingsResponse.DiskOffering> getStorageFlavorsInternal()
			throws CloudManagerFault {
		return CloudnUtil.getStorageFlavors(getCledential().getAccessKey(), getCledential().getSecretKey(),
				getRegion().getEndpoint(getComputeId()).getLocation());
	}

	/**
	 * Resolves one disk offering by key; a missing key raises DISK_OFFERING_NOT_FONUD.
	 */
	@NonNull
	protected com.albelor.cloud.cloudn.rest.ListDiskOfferingsResponse.DiskOffering getStorageFlavorInternal(
			@NonNull String name) throws CloudManagerFault {
		com.albelor.cloud.cloudn.rest.ListDiskOfferingsResponse.DiskOffering offering = getStorageFlavorsInternal()
				.get(name);
		if (offering == null) {
			throw com.albelor.cloud.cloudn.ErrorCode.DISK_OFFERING_NOT_FONUD.cloudManagerFault(name);
		}
		return offering;
	}

	/**
	 * Fetches the region's zones as a map; getZoneInternal resolves zone names through it.
	 */
	@NonNull
	protected Map<String, Zone> getZonesInternal() throws CloudManagerFault {
		return CloudnUtil.getZones(getCledential().getAccessKey(), getCledential().getSecretKey(),
				getRegion().getEndpoint(getComputeId()).getLocation());
	}

	/**
	 * Resolves a zone by key and raises ZONE_NOT_FONUD when it is absent, so callers can use the
	 * id without a null check.
	 */
	@NonNull
	protected Zone getZoneInternal(@NonNull String name) throws CloudManagerFault {
		Zone zone = getZonesInternal().get(name);
		if (zone == null) {
			throw com.albelor.cloud.cloudn.ErrorCode.ZONE_NOT_FONUD.cloudManagerFault(name);
		}
		return zone;
	}

	/**
	 * JSON shape of the instanceDetail string accepted by createInstance and restoreInstance.
	 * networkIds and group default to empty values, so JSON that omits them still yields non-null
	 * fields, while a missing attachingDisk stays null.
	 */
	public static class InstanceDetail {
		public List<String> networkIds = new ArrayList<>();
		public String group = "";
		public Boolean attachingDisk;
	}

	/**
	 * Derives the generic storage state from volume.state. Allocated or Ready volumes are in_use
	 * only when bound to a VM that is not Destroyed. Creating and Migrating count as creating,
	 * Expunged as deleting, and any other state is logged and reported as error. A null
	 * volume.state throws NullPointerException from the string switch.
	 */
	@NonNull
	protected StorageStateKind getStorageStatus(@NonNull Volume volume) {
		StorageStateKind state = null;
		switch (volume.state) {
		case "Allocated":
		case "Ready":
			if (volume.virtualmachineid == null || volume.virtualmachineid.isEmpty()
					|| (volume.vmstate != null && volume.vmstate.equals("Destroyed"))) {
				state = StorageStateKind.available;
			} else {
				state = StorageStateKind.in_use;
			}
			break;
		case "Creating":
		case "Migrating":
			state = StorageStateKind.creating;
			break;
		case "Expunged":
			state = StorageStateKind.deleting;
			break;
		default:
			Logger logger = Logger.getLogger(this.getClass());
			logger.info(volume.state);
			state = StorageStateKind.error;
			break;
		}
		return state;
	}

	/**
	 * Only an in_use storage counts as attached; available and every other state, including
	 * creating and error, report detached.
	 */
	@NonNull
	protected StorageAttachmentStateKind getAttachStatus(@NonNull Volume volume) {
		StorageAttachmentStateKind state;
		switch (getStorageStatus(volume)) {
		case available:
			state = StorageAttachmentStateKind.detached;
			break;
		case in_use:
			state = StorageAttachmentStateKind.attached;
			break;
		default:
			state = StorageAttachmentStateKind.detached;
			break;
		}
		return state;
	}

	// CloudnOptionPropertyConstants#cloudn_os_win_pattern,
	// cloudn_os_linux_pattern
	protected static PlatformKind getOSType(String ostype) {
		// Compiles the two option patterns on each call and requires a whole-string,
		// case-insensitive match. Windows is tested first, so a description matching both patterns
		// counts as windows, and one matching neither counts as other.
		if (Pattern.compile(CloudnOptionPropertyConstants.cloudn_os_win_pattern.value(), Pattern.CASE_INSENSITIVE)
				.matcher(ostype).matches()) {
			return PlatformKind.windows;
		}

		if (Pattern.compile(CloudnOptionPropertyConstants.cloudn_os_linux_pattern.value(), Pattern.CASE_INSENSITIVE)
				.matcher(ostype).matches()) {
			return PlatformKind.linux;
		}

		return PlatformKind.other;
	}

	/**
	 * Built from the cloudn_private_cidr option on the first getCider call; null until then.
	 */
	protected Cider cider = null;

	/**
	 * Creates the Cider on first use; any exception from its construction surfaces as
	 * InternalManagerError rather than as a checked fault.
	 */
	protected Cider getCider() {
		if (cider == null) {
			try {
				cider = new Cider(CloudnOptionPropertyConstants.cloudn_private_cidr.value());
			} catch (Exception e) {
				throw new InternalManagerError(e);
			}
		}
		return cider;
	}

	/**
	 * Chooses the address by the cloudn_node_ip option. When it matches public, the account's
	 * public IP list is scanned for the first address bound to this VM id; otherwise the first NIC
	 * whose address lies in the private CIDR is used. If nothing matches, the IP stays unset, but
	 * the host name is set to TEMP_HOSTNAME on every path.
	 */
	protected void setupIpAddress(IResourceManagement.Instance instance, VirtualMachine vm) throws CloudManagerFault {

		if (CloudnOptionPropertyConstants.cloudn_node_ip.match("public")) {
			CloudnCompute compute = getCloudnEndpoint();
			for (ListPublicIpAddressesResponse.PublicIpAddress publicIpAddress : compute.listPublicIpAddresses().publicipaddresses) {
				if (vm.id.equals(publicIpAddress.virtualmachineid)) {
					instance.setIpAddress(publicIpAddress.ipaddress);
					break;
				}
			}
		} else {
			for (Nic nic : vm.nic) {
				if (getCider().matches(nic.ipaddress)) {
					instance.setIpAddress(nic.ipaddress);
					break;
				}
			}
		}

		instance.setHostName(TEMP_HOSTNAME);
	}

	/**
	 * Pairs the built instance with the raw deploy response; restoreInstance polls that response's
	 * jobid to decide when to attach restored disks.
	 */
	protected static class InstanceInfo {
		public final IResourceManagement.Instance instance;
		public final DeployVirtualMachineResponse responce;

		public InstanceInfo(IResourceManagement.Instance instance, VirtualMachine vm,
				DeployVirtualMachineResponse responce) {

			this.instance = instance;
			this.responce = responce;
		}
	}

	/**
	 * Builds the deploy request. The instanceDetail JSON becomes an InstanceDetail, and the flavor
	 * and zone names resolve to ids, throwing not-found faults if unknown. Only the template part
	 * of the composite image id is sent. Example: imageId tmplA+zone1 sends templateid tmplA, and
	 * networkIds [n1, n2] are sent as n1,n2.
	 */
	protected DeployVirtualMachineRequest getCreateInstanceRequest(String name, String flavor, String imageId,
			String zone, String instanceDetail, List<Tag> tags) throws CloudManagerFault, JsonProcessingException, IOException {
		ObjectMapper om = new ObjectMapper();
		ObjectReader or = om.reader(InstanceDetail.class);
		InstanceDetail detail = or.readValue(instanceDetail);

		DeployVirtualMachineRequest deployRequest = new DeployVirtualMachineRequest();
		deployRequest.serviceofferingid = getInstanceFlavorInternal(flavor).id;
		deployRequest.templateid = parseImageId(imageId).get(0, String.class);
		deployRequest.zoneid = getZoneInternal(zone).id;
		deployRequest.displayname = name;
		deployRequest.group = detail.group;

		// Comma-joins the ids without a leading separator; an empty list yields an empty
		// networkids string.
		String s = "";
		for (String id : detail.networkIds) {
			if (!s.isEmpty()) {
				s += ',';
			}
			s += id;
		}
		deployRequest.networkids = s;
		return deployRequest;
	}

	/**
	 * Deploys a VM, then reads it back to assemble the full Instance bean, applying tags and
	 * registering the password job. Existing CloudManagerFaults pass through unchanged, REST
	 * errors become CloudManagerFaults carrying the API error code, and anything else, such as a
	 * JSON parse error in instanceDetail, becomes InternalManagerError.
	 */
	protected InstanceInfo internalCreateInstance(String name, String flavor, String imageId, String zone,
			String instanceDetail, List<Tag> tags) throws CloudManagerFault {
		CloudnCompute compute = getCloudnEndpoint();

		try {
			DeployVirtualMachineRequest deployRequest = getCreateInstanceRequest(name, flavor, imageId, zone,
					instanceDetail, tags);
			final DeployVirtualMachineResponse resoponse = compute.deployVirtualMachine(deployRequest);
			// Registered as soon as the VM is deployed, so failures during the lookup, tagging, OS
			// lookup or the NIC check destroy it on rollback.
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						CloudnCompute compute = getCloudnEndpoint();
						compute.destroyVirtualMachine(resoponse.id);
					} catch (CloudManagerFault e) {
						throw new TransactionException(e);
					}
				}
			});

			// The deploy response carries only ids, so the VM is listed by id to obtain its zone,
			// template, OS type, NICs and password flag.
			ListVirtualMachinesResponse vmlist = compute
					.listVirtualMachines(new ListVirtualMachinesRequest().withId(resoponse.id));
			if (vmlist.virtualMachines.isEmpty()) {
				throw com.albelor.cloud.cloudn.ErrorCode.VM_NOT_FONUD.cloudManagerFault(resoponse.id);
			}

			final VirtualMachine vm = vmlist.virtualMachines.get(0);

			// Generic tags are converted to Cloudn key/value pairs and attached to the VM as
			// resource type userVM; the same converted list is echoed back later as the instance's
			// tags.
			List<RTag> cloudnTags = new ArrayList<>();
			for (Tag t : tags) {
				cloudnTags.add(new RTag().withKey(t.getKey()).withValue(t.getValue()));
			}
			CloudnUtil.addTags(compute, resoponse.id, "userVM", cloudnTags);

			IResourceManagement.Instance instance = new IResourceManagement.Instance();
			instance.setResourceType(RT_Instance);
			instance.setInstanceId(vm.id);
			instance.setName(name);
			instance.setFlavor(flavor);
			instance.setZone(vm.zonename);
			instance.setImageId(vm.templateid);
			{
				// The platform comes from the OS type description, matched against the configured
				// Windows and Linux patterns.
				ListOSTypesResponse ostypesList = compute.listOsTypes(new ListOsTypesRequest().withId(vm.guestosid));
				if (ostypesList.ostypes.isEmpty()) {
					throw new InternalManagerError("not found ostype of vm created. vm=" + vm.id);
				}
				instance.setPlatform(getOSType(ostypesList.ostypes.get(0).description));
			}
			instance.setState(instanceStateKind(vm.state));
			// A VM without any NIC is rejected as an internal error before setupIpAddress, which
			// reads NIC addresses in the private-address mode.
			if (vm.nic.isEmpty()) {
				throw new InternalManagerError("expect vm has one nic at least. vm=" + vm.id);
			}
			setupIpAddress(instance, vm);

			{
				// Each volume of the new VM becomes a block device mapping with an empty device
				// name and the volume's state in the last slot.
				ListVolumesResponse volumelist = compute
						.listVolumes(new ListVolumesRequest().withVirtualMachineId(resoponse.id));
				List<IResourceManagement.Instance.BlockDeviceMapping> blockDeviceMappings = new ArrayList<>();
				for (Volume v : volumelist.volumes) {
					blockDeviceMappings.add(new IResourceManagement.Instance.BlockDeviceMapping(v.id, "", v.state));
				}
				instance.setBlockDeviceMappings(blockDeviceMappings);
			}
			{
				List<Tag> cloudTags = new ArrayList<>();
				for (RTag tag : cloudnTags) {
					cloudTags.add(new Tag(tag.key, tag.value));
				}
				// For password-enabled VMs the deploy job id is registered under a getPassword key
				// built from the instance id and account resource id, so the tracking operator
				// follows that job.
				if (vm.passwordenabled) {
					CloudnAsynchJobTrackingOperator.registJobId(Tuple.build("getPassword", instance.getInstanceId(), getAccountResourceId()),
							resoponse.jobid);
				}
				instance.setTags(cloudTags);
			}

			instance.setActualResource(vm);

			return new InstanceInfo(instance, vm, resoponse);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Public entry point; it discards the deploy response and returns only the instance bean.
	 */
	public IResourceManagement.Instance createInstance(String name, String flavor, String imageId, String zone,
			String instanceDetail, List<Tag> tags) throws CloudManagerFault {
		return internalCreateInstance(name, flavor, imageId, zone, instanceDetail, tags).instance;
	}

	/**
	 * Destruction is asynchronous. The job id is registered under getDeleteInstanceResult with the
	 * instance and account ids, and the method returns without waiting.
	 */
	public void deleteInstance(String instanceId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			DestroyVirtualMachineResponse response = compute.destroyVirtualMachine(instanceId);
			CloudnAsynchJobTrackingOperator.registJobId(Tuple.build("getDeleteInstanceResult", instanceId, getAccountResourceId()), response.jobid);
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	/**
	 * Builds the Instance bean from a VM that has already been listed. Unlike
	 * internalCreateInstance, it takes the name, flavor (service offering name), image (template
	 * name, not the composite id) and tags from the VM itself. Each VM costs one OS-type query and
	 * one volume query, so listing many instances makes two extra API calls per VM.
	 */
	protected IResourceManagement.Instance convertInstance(VirtualMachine vm) throws CloudManagerFault {
		IResourceManagement.Instance instance = new IResourceManagement.Instance();
		instance.setResourceType(RT_Instance);
		instance.setInstanceId(vm.id);
		instance.setName(vm.displayname);
		instance.setFlavor(vm.serviceofferingname);
		instance.setZone(vm.zonename);
		instance.setImageId(vm.templatename);
		{
			ListOSTypesResponse ostypesList = getCloudnEndpoint().listOsTypes(new ListOsTypesRequest().withId(vm.guestosid));
			if (ostypesList.ostypes.isEmpty()) {
				throw new InternalManagerError("not found ostype of vm created. vm=" + vm.id);
			}
			instance.setPlatform(getOSType(ostypesList.ostypes.get(0).description));
		}
		instance.setState(instanceStateKind(vm.state));
		if (vm.nic.isEmpty()) {
			throw new InternalManagerError("expect vm has one nic at least. vm=" + vm.id);
		}
		setupIpAddress(instance, vm);

		{
			ListVolumesResponse volumelist = getCloudnEndpoint().listVolumes(new ListVolumesRequest().withVirtualMachineId(vm.id));
			List<IResourceManagement.Instance.BlockDeviceMapping> blockDeviceMappings = new ArrayList<>();
			for (Volume v : volumelist.volumes) {
				blockDeviceMappings.add(new IResourceManagement.Instance.BlockDeviceMapping(v.id, "", v.state));
			}
			instance.setBlockDeviceMappings(blockDeviceMappings);
		}
		{
			List<Tag> cloudTags = new ArrayList<>();
			for (com.albelor.cloud.cloudn.rest.Tag tag : vm.tags) {
				cloudTags.add(new Tag(tag.key, tag.value));
			}
			instance.setTags(cloudTags);
		}

		instance.setActualResource(vm);

		return instance;
	}

	/**
	 * Returns the VM only if isCorrectedInstance accepts it. A stopping VM unknown to the database
	 * is reported as Resource_InvalidInstanceID_NotFound, the same fault raised when the REST call
	 * itself fails.
	 */
	public IResourceManagement.Instance getInstance(String instanceId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			VirtualMachine vm = compute.listVirtualMachines(new ListVirtualMachinesRequest().withId(instanceId)).virtualMachines.get(0);
			if (!isCorrectedInstance(vm)) {
				throw IResourceManagement.ErrorCode.Resource_InvalidInstanceID_NotFound.cloudManagerFault(instanceId);
			}

			return convertInstance(vm);
		} catch (RestfulApplicationException e) {
			throw IResourceManagement.ErrorCode.Resource_InvalidInstanceID_NotFound.cloudManagerFault(instanceId);
		}
	}

	/**
	 * Copies the ids into an ArrayList because the list overload removes matched ids, and the
	 * fixed-size list from Arrays.asList would throw UnsupportedOperationException on remove.
	 */
	public List<IResourceManagement.Instance> getInstances(String... instanceIds) throws CloudManagerFault {
		return getInstances(new ArrayList<>(Arrays.asList(instanceIds)));
	}

	/**
	 * With no ids, returns every VM that passes isCorrectedInstance. With ids, walks the full VM
	 * listing and returns each requested VM that passes the same stopping-or-registered test, in
	 * listing order rather than request order. Matched ids are removed from the caller's list.
	 */
	public List<IResourceManagement.Instance> getInstances(List<String> instanceIds) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			ListVirtualMachinesResponse result = compute.listVirtualMachines();
			List<IResourceManagement.Instance> instances = new ArrayList<>();

			if (instanceIds.isEmpty()) {
				for (VirtualMachine vm : result.virtualMachines) {

					if (isCorrectedInstance(vm)) {
						instances.add(convertInstance(vm));
					}
				}
			} else {
				for (VirtualMachine vm : result.virtualMachines) {
					for (String instanceId : instanceIds) {
						if (instanceId.equals(vm.id) && (!instanceStateKind(vm.state).equals(InstanceStateKind.stopping)
								|| isRegisteredInstance(vm.id))) {
							instances.add(convertInstance(vm));
							// Removing the matched id shortens the inner scan for later VMs; the
							// break right after it keeps the for-each iterator from being advanced
							// after the removal, which would throw
							// ConcurrentModificationException.
							instanceIds.remove(instanceId);

							break;
						}
					}
				}
			}

			return instances;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	/**
	 * Only requests the start. Current and previous state are both reported as pending, because
	 * the call neither waits for the VM nor reads its prior state.
	 */
	public InstanceStateChange startInstance(String instanceId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			compute.startVirtualMachine(instanceId);

			InstanceStateChange change = new InstanceStateChange();
			change.setInstanceId(instanceId);
			change.setCurrentState(InstanceStateKind.pending);
			change.setPreviousState(InstanceStateKind.pending);

			return change;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	/**
	 * Only requests the stop. Both states are reported as stopping for the same reason as in
	 * startInstance.
	 */
	public InstanceStateChange stopInstance(String instanceId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			compute.stopVirtualMachine(instanceId);

			InstanceStateChange change = new InstanceStateChange();
			change.setInstanceId(instanceId);
			change.setCurrentState(InstanceStateKind.stopping);
			change.setPreviousState(InstanceStateKind.stopping);

			return change;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	/**
	 * Returns the offering names in the map's iteration order.
	 */
	public List<String> getInstanceFlavors() throws CloudManagerFault {
		List<String> l = new ArrayList<>();

		Map<String, com.albelor.cloud.cloudn.rest.ListServiceOfferingsResponse.ServiceOffering> map = getInstanceFlavorsInternal();
		for (com.albelor.cloud.cloudn.rest.ListServiceOfferingsResponse.ServiceOffering value : map.values()) {
			l.add(value.name);
		}

		return l;
	}

	/**
	 * Copies only the zone name into each bean.
	 */
	public List<com.albelor.cloud.bean.Zone> getZones() throws CloudManagerFault {
		List<com.albelor.cloud.bean.Zone> zones = new ArrayList<>();

		Map<String, Zone> map = getZonesInternal();
		for (Zone value : map.values()) {
			com.albelor.cloud.bean.Zone zone = new com.albelor.cloud.bean.Zone();
			zone.setName(value.name);
			zones.add(zone);
		}

		return zones;
	}

	/**
	 * Attaches a volume and registers the async job under getAttachStorageResult. A volume still
	 * tied to a Destroyed VM is first detached and is allowed three retries one second apart; any
	 * other volume fails on its first error. Example: retryCount 3 drops to 2, 1 and 0 after three
	 * failures, and the fourth failure rethrows.
	 */
	public void attachStorage(String instanceId, final String storageId, String deviceName) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();

			int retryCount = 0;
			final Volume volume = compute.listVolumes(new ListVolumesRequest().withId(storageId)).volumes.get(0);
			if(volume.vmstate != null && volume.vmstate.equals("Destroyed")) {
				compute.detachVolume(new DetachVolumeRequest().withId(storageId));
				retryCount = 3;
			}

			while(true)
			{
				try {
					AttachVolumeResponse response = compute.attachVolume(storageId, instanceId);
					CloudnAsynchJobTrackingOperator.registJobId(Tuple.build("getAttachStorageResult", storageId, instanceId, getAccountResourceId()),
							response.jobid);
					break;
				} catch(RestfulApplicationException e) {
					if(retryCount <= 0) {
						throw e;
					}
					--retryCount;
					try {
						// An interrupted one-second pause is ignored, and the next attempt
						// proceeds at once.
						Thread.sleep(1 * 1000);
					} catch(InterruptedException Ignored) {
					}
				}
			}
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} finally {
			// The finally block registers the detach rollback on every path, including when the
			// attach attempts ended in an exception.
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						CloudnCompute compute = getCloudnEndpoint();
						DetachVolumeRequest request = new DetachVolumeRequest();
						request.id = storageId;
						compute.detachVolume(request);
					} catch (CloudManagerFault e) {
						throw new TransactionException(e);
					}
				}
			});
		}
	}

	/**
	 * Issues a single detach by volume id and returns without tracking the resulting job.
	 */
	public void detachStorage(String instanceId, String storageId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			DetachVolumeRequest request = new DetachVolumeRequest();
			request.id = storageId;
			compute.detachVolume(request);
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	/**
	 * Creates a volume from a disk offering or from a snapshot. A non-empty flavor wins and the
	 * snapshot is then ignored; otherwise a non-empty snapshot id is used, and snapshots of ROOT
	 * volumes are rejected. The new volume is read back through getStorage. Once createVolume has
	 * returned, finally registers a delete rollback, so it is registered even when the read-back
	 * fails.
	 */
	public IResourceManagement.Storage createStorage(String name, String flavor, int size, String snapshotId, String zone,
			String storageDetail) throws CloudManagerFault {
		CreateVolumeResponse response = null;
		try {
			CloudnCompute compute = getCloudnEndpoint();
			CreateVolumeRequest request = new CreateVolumeRequest();
			request.name = name;
			if(flavor != null && !flavor.isEmpty()) {
				request.diskofferingid = getStorageFlavorInternal(flavor).id;
			} else if(snapshotId != null && !snapshotId.isEmpty()) {
				// A snapshot id that lists nothing passes the ROOT check and is still sent in the
				// request.
				List<Snapshot> snapshots = compute.listSnapshots(new ListSnapshotsRequest().withId(snapshotId)).snapshots;
				if(snapshots.size() > 0) {
					if(snapshots.get(0).volumetype.equals("ROOT")) {
						throw com.albelor.cloud.cloudn.ErrorCode.STORAGE_CANNOT_CREATE_FROM_SNAPSHOT_OF_ROOT_VOLUME.cloudManagerFault(snapshotId);
					}
				}
				request.snapshotid = snapshotId;
			}
			request.zoneid = getZoneInternal(zone).id;

			response = compute.createVolume(request);
			return getStorage(response.id);
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} finally {
			if (response != null) {
				final String id = response.id;
				SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
					@Override
					public void rollback() throws TransactionException {
						try {
							CloudnCompute compute = getCloudnEndpoint();
							compute.deleteVolume(id);
						} catch (CloudManagerFault e) {
							throw new TransactionException(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Deletes a volume using the same scheme as attachStorage. A volume still tied to a Destroyed
	 * VM is detached first and gets four delete attempts one second apart; other volumes get a
	 * single attempt.
	 */
	public void deleteStorage(String storageId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();

			int retryCount = 0;
			final Volume volume = compute.listVolumes(new ListVolumesRequest().withId(storageId)).volumes.get(0);
			if(volume.vmstate != null && volume.vmstate.equals("Destroyed")) {
				compute.detachVolume(new DetachVolumeRequest().withId(storageId));
				retryCount = 3;
			}

			while(true)
			{
				try {
					compute.deleteVolume(storageId);
					break;
				} catch(RestfulApplicationException e) {
					if(retryCount <= 0) {
						throw e;
					}
					--retryCount;
					try {
						Thread.sleep(1 * 1000);
					} catch(InterruptedException Ignored) {
					}
				}
			}
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	/**
	 * Delegates to getStorages and takes the first hit; an id that is unknown, or filtered out by
	 * isCorrectedStorage, yields STORAGE_NOT_FONUD.
	 */
	public IResourceManagement.Storage getStorage(String storageId) throws CloudManagerFault {
		List<IResourceManagement.Storage> storages = getStorages(storageId);
		if(storages.size() < 1) {
			throw com.albelor.cloud.cloudn.ErrorCode.STORAGE_NOT_FONUD.cloudManagerFault(storageId);
		}
		return storages.get(0);
	}

	/**
	 * Parses timestamps of the form date, T, time and a numeric zone offset such as +0900.
	 * Unparseable text is logged at info level and null is returned, so callers may store null
	 * times.
	 */
	@Nullable
	public Date convertDate(@NonNull String source) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(source);
		} catch (ParseException e) {
			Logger logger = Logger.getLogger(this.getClass());
			logger.info(source);
			return null;
		}
	}

	/**
	 * Wraps the varargs in a fixed-size list; the list overload only reads it.
	 */
	public List<IResourceManagement.Storage> getStorages(String... storageIds) throws CloudManagerFault {
		return getStorages(Arrays.asList(storageIds));
	}

	/**
	 * Lists every volume of the account and keeps the visible ones: all of them, or only those
	 * whose id was requested. It then compares the volumes with the storage rows stored for this
	 * account and region to find volumes recreated under a new id. Any matches are published in
	 * the session as a StorageMigrationHolder for other code to read; the returned list is not
	 * affected.
	 */
	public List<IResourceManagement.Storage> getStorages(List<String> storageIds) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			ListVolumesResponse response = compute.listVolumes();
			List<IResourceManagement.Storage> storages = new ArrayList<>();

			if(storageIds.isEmpty()) {
				for (Volume v : response.volumes) {
					if(!isCorrectedStorage(v)) {
						continue;
					}
					storages.add(createStorage(v));
				}
			} else {
				// Results keep the order of the volume listing, and each volume is added at most
				// once even if its id is requested twice.
				for(Volume v : response.volumes) {
					for(String id : storageIds) {
						if(!id.equals(v.id)) {
							continue;
						}
						if(!isCorrectedStorage(v)) {
							continue;
						}
						storages.add(createStorage(v));
						break;
					}
				}
			}

			ICloudContext context = SessionService.current().get(ICloudContext.class);
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			// Loads every stored storage row of the current account resource in the current
			// region, regardless of which ids were requested.
			Query query = em.createQuery(
					"SELECT s FROM CloudStorageDao s"
					+ " JOIN CloudAccountResourceDao a ON s.accountResourceId = a.accountResourceId"
					+ " JOIN CloudRegionDao r ON a.cloudServiceId = r.cloudServiceId"
					+ " WHERE a.accountResourceId = :accountResourceId"
					+ " AND r.region = :region"
					);
			query.setParameter("accountResourceId", context.getAccessDestionation().getCloudAccountResource().getAccountResourceId());
			query.setParameter("region", context.getCurrentRegion().getRegion());

			// Both lists are copies, so removing paired entries leaves the query result and the
			// response untouched.
			List<CloudStorageDao> difdaos = new ArrayList<>((List<CloudStorageDao>)query.getResultList());
			List<Volume> difvolumes = new ArrayList<>(response.volumes);
			List<Tuple> expunged = new ArrayList<>();
			// Pairs rows with volumes by id and removes each pair, leaving in difdaos only rows
			// whose volume id no longer exists. Paired volumes that are already expunging or
			// expunged are set aside, because their row is stale too.
			for(Iterator<CloudStorageDao> daoIter = difdaos.iterator(); daoIter.hasNext();) {
				CloudStorageDao d = daoIter.next();
				for(Iterator<Volume> volumeIter = difvolumes.iterator(); volumeIter.hasNext();) {
					Volume v = volumeIter.next();
					if(v.id.equals(d.getStorageId())) {
						daoIter.remove();
						volumeIter.remove();
						if("Expunged".equals(v.state) || "Expunging".equals(v.state)) {
							expunged.add(Tuple.build(d, v));
						}
						break;
					}
				}
			}
			// A stale row whose name matches a volume with a different id is treated as migrated
			// to that volume. Example: a row for id v1 named data01 and a listed volume v9 named
			// data01 give a migration from v1 to v9. Only the first volume with that name is used.
			MigrationProcesser.StorageMigrationHolder migrated = new MigrationProcesser.StorageMigrationHolder();
			for(CloudStorageDao d : difdaos) {
				for(Volume v : response.volumes) {
					if(!d.getStorageId().equals(v.id) && d.getStorageName().equals(v.name)) {
						migrated.add(new MigrationProcesser.StorageMigration().from(d).to(createStorage(v)));
						break;
					}
				}
			}
			// Rows paired with an expunging or expunged volume get the same name search, so a
			// replacement volume created under the old name is also picked up.
			for(Tuple t : expunged) {
				CloudStorageDao d = t.get(0, CloudStorageDao.class);
				for(Volume v : response.volumes) {
					if(!d.getStorageId().equals(v.id) && d.getStorageName().equals(v.name)) {
						migrated.add(new MigrationProcesser.StorageMigration().from(d).to(createStorage(v)));
						break;
					}
				}
			}

			// The holder is stored only when at least one migration was found; otherwise any value
			// already in the session is left as it is.
			if(!migrated.isEmpty()) {
				SessionService.current().set(MigrationProcesser.StorageMigrationHolder.class, migrated);
			}

			return storages;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Converts a Volume into a Storage bean. An attachment is reported when the volume has an
	 * attach timestamp or is a ROOT volume, and its VM is not Destroyed. ROOT volumes take their
	 * creation time as the attach time; other volumes take their attached timestamp.
	 */
	protected IResourceManagement.Storage createStorage(Volume volume) {
		IResourceManagement.Storage storage = new IResourceManagement.Storage();
		storage.setResourceType(RT_Storage);
		storage.setStorageId(volume.id);
		storage.setName(volume.name);
		storage.setSize(stringToVolumeSize(volume.size));
		storage.setZone(volume.zonename);
		storage.setFlavor(volume.diskofferingname);
		storage.setState(getStorageStatus(volume));
		if (((volume.attached != null && !volume.attached.isEmpty()) || volume.type.equals("ROOT"))
				&& !(volume.vmstate != null && volume.vmstate.equals("Destroyed"))) {
			IResourceManagement.Storage.StorageAttachment sa = new IResourceManagement.Storage.StorageAttachment();
			sa.setInstanceId(volume.virtualmachineid);
			sa.setDevice(volume.deviceid.toString());
			sa.setState(getAttachStatus(volume));
			if(volume.type.equals("ROOT")) {
				sa.setAttachTime(convertDate(volume.created));
			}else{
				sa.setAttachTime(convertDate(volume.attached));
			}
			storage.setStorageAttachment(sa);
		}
		storage.setCreateTime(convertDate(volume.created));

		storage.setActualResource(volume);

		return storage;
	}

	/**
	 * Converts a byte-count string to whole GiB by truncating division. Example: 10737418240 gives
	 * 10, and 1610612736 (1.5 GiB) gives 1. A non-numeric string throws NumberFormatException.
	 */
	protected int stringToVolumeSize(String size) {
		long quote = new Long(size);
		return (int)(quote / 1024 / 1024 / 1024);
	}

	/**
	 * Returns the disk offering names in the map's iteration order.
	 */
	public List<String> getStorageFlavors() throws CloudManagerFault {
		List<String> flavors = new ArrayList<>();

		Map<String, ListDiskOfferingsResponse.DiskOffering> map = getStorageFlavorsInternal();
		for (ListDiskOfferingsResponse.DiskOffering offering : map.values()) {
			flavors.add(offering.name);
		}
		return flavors;
	}

	/**
	 * Snapshots a data volume and records its metadata before the snapshot is confirmed. The
	 * BackupedStorageDetail JSON goes into the store under the new snapshot id, the snapshot is
	 * tagged with SourceStorageId, and the snapshot is then re-listed until it can be converted.
	 * Once createSnapshot has returned, finally registers a delete-snapshot rollback.
	 */
	public IResourceManagement.StorageBackup createStorageBackup(
			String storageId, String name, String description, String backupOption
			) throws CloudManagerFault {
		CloudnCompute compute = getCloudnEndpoint();
		CreateSnapshotResponse response = null;
		try {
			Volume volume = compute.listVolumes(new ListVolumesRequest().withId(storageId)).volumes.get(0);
			if(volume.type.equals("ROOT")) {
				throw com.albelor.cloud.cloudn.ErrorCode.STORAGE_CANNOT_BACKUP_ROOT_VOLUME.cloudManagerFault(storageId);
			}

			response = compute.createSnapshot(new CreateSnapshotRequest().withVolumeid(storageId));
			BackupedStorageDetail backupedData = new BackupedStorageDetail();
			backupedData.storageId = storageId;
			backupedData.name = name;
			// The flavor slot holds the disk offering id rather than its name, and createTime is
			// the volume's creation time, not the backup's.
			backupedData.flavor = volume.diskofferingid;
			backupedData.zone = volume.zonename;
			backupedData.size = stringToVolumeSize(volume.size);
			backupedData.createTime = convertDate(volume.created);
			backupedData.description = description;

			StorageDetail storageDetail = new StorageDetail();
			storageDetail.volumeName = volume.name;
			backupedData.storageDetail = storageDetail;

			ObjectMapper om = new ObjectMapper();
			ObjectWriter ow = om.writerWithType(BackupedStorageDetail.class);
			String backupedDetail = ow.writeValueAsString(backupedData);
			// The store key is the snapshot id, which later lookups receive as the storage backup
			// id.
			getStore().put(RT_StorageBackup, response.id, backupedDetail);

			compute.createTags(
					new CreateTagsRequest()
					.withResourceids(response.id)
					.withResourcetype("Snapshot")
					.withTag(new RTag().withKey("SourceStorageId").withValue(storageId))
			);

			// Polls up to five times with one-second pauses; a REST error, an empty listing or a
			// null field each count as a failed try. Trace: tries at retryCount 0 to 3 fail and
			// sleep, then the failure at 4 exceeds 3, so the store entry is removed and null is
			// returned instead of throwing.
			int retryCount = 0;
			for(;;) {
				try {
					ListSnapshotsResponse createdSnnapshotResponse = compute.listSnapshots(new ListSnapshotsRequest().withId(response.id));
					return createStorageBackup(createdSnnapshotResponse.snapshots.get(0));
				} catch (RestfulApplicationException | IndexOutOfBoundsException | NullPointerException e) {
					if (e instanceof RestfulApplicationException) {
						Logger logger = Logger.getLogger(this.getClass());
						logger.warn("failed request: " + ((RestfulApplicationException)e).getRequestUrl());
					}
					if(retryCount > 3) {
						getStore().remove(RT_StorageBackup, response.id);
						return null;
					}
					try {
						Thread.sleep(1 * 1000);
					} catch(InterruptedException Ignored) {
					}
				}
				++retryCount;
			}
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		} finally {
			if (response != null) {
				final String snapshotId = response.id;
				SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
					@Override
					public void rollback() throws TransactionException {
						try {
							CloudnCompute compute = getCloudnEndpoint();
							compute.deleteSnapshot(snapshotId, null);
						} catch (CloudManagerFault e) {
							throw new TransactionException(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Deletes the snapshot first and lets a failure propagate before the store is touched. A
	 * failure while removing the store entry is only logged, so the snapshot can be gone while its
	 * metadata remains.
	 */
	public void deleteStorageBackup(String storageBackupId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			compute.deleteSnapshot(storageBackupId, null);
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}

		try {
			getStore().remove(RT_StorageBackup, storageBackupId);
		} catch (Exception e) {
			Logger logger = Logger.getLogger(this.getClass());
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Looks up snapshots by id through a snapshot-id filter.
	 */
	public List<com.albelor.cloud.bean.Snapshot> getSnapshots(
			String... snapshotIds
			) throws CloudManagerFault {
		return getSnapshotsWithFilter(new Filter("snapshot-id", snapshotIds));
	}

	public List<com.albelor.cloud.bean.Snapshot> getSnapshots(
			List<String> snapshotIds
			) throws CloudManagerFault {
		return getSnapshotsWithFilter(new Filter("snapshot-id", snapshotIds));
	}

	public List<com.albelor.cloud.bean.Snapshot> getSnapshotsWithFilter(
			Filter... filters
			) throws CloudManagerFault {
		return getSnapshotsWithFilter(Arrays.asList(filters));
	}

	/**
	 * Supports two filter names. For zone, the first value is resolved to a zone id and sent to
	 * the API; for snapshot-id, the values filter the listing locally. Other names are ignored.
	 * Results follow the requested id order, snapshots of ROOT volumes are dropped, and a null
	 * listing yields an empty list.
	 */
	public List<com.albelor.cloud.bean.Snapshot> getSnapshotsWithFilter(
			List<Filter> filters
			) throws CloudManagerFault {
		CloudnCompute compute = getCloudnEndpoint();
		ListSnapshotsRequest request = new ListSnapshotsRequest();
		List<String> snapshotIds = null;
		for(Filter filter : filters) {
			if(filter.getName().equals("zone")) {
				request.zoneid = getZoneInternal((String)filter.getValues().get(0)).id;
			}
			if(filter.getName().equals("snapshot-id")) {
				snapshotIds = filter.getValues();
			}
		}

		List<com.albelor.cloud.bean.Snapshot> snapshots = new ArrayList<>();
		try {
			List<Snapshot> orgSnapshots = compute.listSnapshots(request).snapshots;
			if(orgSnapshots == null) {
				return snapshots;
			}
			// Each requested id picks its first matching snapshot, so ids that are not listed are
			// skipped and a repeated id appears twice.
			if(snapshotIds != null) {
				List<Snapshot> tmpSnapshots = orgSnapshots;
				orgSnapshots = new ArrayList<>();
				for(String id : snapshotIds) {
					for(Snapshot snapshot : tmpSnapshots) {
						if(id.equals(snapshot.id)) {
							orgSnapshots.add(snapshot);
							break;
						}
					}
				}
			}

			for(Snapshot restSnapshot : orgSnapshots) {
				if(restSnapshot.volumetype.equals("ROOT")) {
					continue;
				}
				com.albelor.cloud.bean.Snapshot snapshot = new com.albelor.cloud.bean.Snapshot();
				snapshot.setResourceType(RT_Snapshot);
				snapshot.setSnapshotId(restSnapshot.id);
				// The snapshot name is exposed as the bean's description.
				snapshot.setDescription(restSnapshot.name);
				snapshots.add(snapshot);
			}

			return snapshots;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		}
	}

	public List<Image> getImages(String... imageIds) throws CloudManagerFault {
		return getImagesWithFilter(new Filter("image-id", imageIds));
	}

	public List<Image> getImages(List<String> imageIds) throws CloudManagerFault {
		return getImagesWithFilter(new Filter("image-id", imageIds));
	}

	public List<Image> getImagesWithFilter(Filter... filters)
			throws CloudManagerFault {
		return getImagesWithFilter(Arrays.asList(filters));
	}

	/**
	 * Unwraps the buckets and drops the raw templates, which only internal callers need.
	 */
	public List<Image> getImagesWithFilter(List<Filter> filters)
			throws CloudManagerFault {
		List<ImageBucket> ibs = internalGetImagesWithFilter(filters);
		List<Image> images = new ArrayList<>();
		for(ImageBucket ib : ibs) {
			images.add(ib.cloudImgae);
		}

		return images;
	}

	/**
	 * Keeps each generic Image together with the Template it came from, so getInstanceBackups and
	 * deleteInstanceBackup can read fields such as ostypename and the bare template id.
	 */
	protected static class ImageBucket {
		public ImageBucket(Image cloudImgae, Template cloudnImgae) {
			this.cloudImgae = cloudImgae;
			this.cloudnImgae = cloudnImgae;
		}

		public Image cloudImgae;
		public Template cloudnImgae;
		public ImageBucket withCloudImgae(Image cloudImgae) {
			this.cloudImgae = cloudImgae;
			return this;
		}
		public ImageBucket withCloudnImgae(Template cloudnImgae) {
			this.cloudnImgae = cloudnImgae;
			return this;
		}
	}

	/**
	 * Composite image ids have the form templateId+zoneName, and the greedy first group makes the
	 * last plus sign the separator. Example: a+b+zone1 parses to template a+b and zone zone1,
	 * while an id with no plus sign fails to match and raises IMAGE_INVALID_ID.
	 */
	protected static final Pattern imageIdPattern = Pattern.compile("^(.*)\\+([^\\+]*)$");
	@Nullable
	protected static Tuple parseImageId(String imageId) throws CloudManagerFault {
		Matcher m = imageIdPattern.matcher(imageId);
		if(!m.matches()) {
			throw com.albelor.cloud.cloudn.ErrorCode.IMAGE_INVALID_ID.cloudManagerFault(imageId);
		}

		String templateId = m.group(1);
		String zoneName = m.group(2);

		return Tuple.build(templateId, zoneName);
	}

	/**
	 * Inverse of parseImageId: joins the template id and zone with a plus sign, the same form
	 * internalGetImagesWithFilter uses for Image ids.
	 */
	@Nullable
	protected static String createImageId(String imageId, String zoneId) throws CloudManagerFault {
		return imageId + "+" + zoneId;
	}

	protected List<ImageBucket> internalGetImagesWithFilter(
			Filter... filters
			) throws CloudManagerFault {
		return internalGetImagesWithFilter(Arrays.asList(filters));
	}

	/**
	 * Turns generic filters into one listTemplates call, starting from the executable template
	 * filter. category picks featured, self or executable from its first value, and unknown values
	 * keep the current choice. zone resolves its first value to a zone id. image-id with one value
	 * sends that template id to the API, while several values become (template, zone) tuples that
	 * filter the response locally. Other filter names are skipped.
	 */
	protected List<ImageBucket> internalGetImagesWithFilter(
			List<Filter> filters
			) throws CloudManagerFault {
		CloudnCompute compute = getCloudnEndpoint();
		ListTemplateRequest request = new ListTemplateRequest().withTemplatefilter("executable");
		List<Tuple> ts = new ArrayList<Tuple>();
		for(Filter f : filters) {
			switch(f.getName()) {
			case "category":
				if(f.getValues().isEmpty()) {
					continue;
				}
				switch(f.getValues().get(0)) {
				case "official":
				case "featured":
					request.withTemplatefilter("featured");
					break;
				case "my":
				case "self":
					request.withTemplatefilter("self");
					break;
				case "all":
				case "executable":
					/* default */
					request.withTemplatefilter("executable");
					break;
				default:
					break;
				}
				break;
			case "zone":
				// The first zone value is looked up by name in the zone map, and that zone's id is
				// sent.
				request.withZoneId(getZonesInternal().get(f.getValues().get(0)).id);
				break;
			case "image-id":
				// With a single id, only the template part of the composite id goes into the
				// request.
				if(f.getValues().size() == 1) {
					try {
						Tuple t = parseImageId(f.getValues().get(0));
						request.withId(t.get(0, String.class));
					} catch(Exception e) {
						throw com.albelor.cloud.cloudn.ErrorCode.FILTER_INVALID.cloudManagerFault(f.getName(), f.getValues().get(0));
					}
				}else{
					// Among several ids, unparseable ones are logged and skipped; the filter fails
					// as a whole only when none of them parse.
					for(Object value : f.getValues()) {
						try {
							Tuple t = parseImageId(value.toString());
							ts.add(t);
						} catch(Exception e) {
							Logger.getLogger(this.getClass()).warn(com.albelor.cloud.cloudn.ErrorCode.FILTER_INVALID.cloudManagerFault(f.getName(), f.getValues().get(0)).getMessage());
						}
					}
					if(!f.getValues().isEmpty() && ts.isEmpty()) {
						throw com.albelor.cloud.cloudn.ErrorCode.FILTER_INVALID.cloudManagerFault(f.getName(), f.getValues().get(0));
					}
				}
				break;
			default:
				continue;
			}
		}

		ListTemplatesResponse response = compute.listTemplates(request);
		List<ImageBucket> bs = new ArrayList<>();
		for (Template template : response.template) {
			// Local id filtering applies only when more than one tuple was parsed; a template is
			// kept when both its id and its zone name match one tuple.
			if(ts.size() > 1) {
				boolean match = false;
				for(Tuple t : ts) {
					if(template.id.equals(t.get(0)) && template.zonename.equals(t.get(1))) {
						match = true;
						break;
					}
				}
				if(!match) {
					continue;
				}
			}
			Image image = new Image();
			image.setResourceType(RT_Image);
			image.setName(template.name);
			image.setImageId(template.id + "+" + template.zonename);
			image.setDescription(template.displaytext);
			image.setActualResource(template);
			bs.add(new ImageBucket(image, template));
		}
		return bs;
	}

	/**
	 * Returns the first snapshot for the id or raises Resource_InvalidSnapshot_NotFound. Snapshots
	 * of ROOT volumes are filtered out earlier, so they count as not found.
	 */
	public com.albelor.cloud.bean.Snapshot getSnapshot(String snapshotId)
			throws CloudManagerFault {
		List<com.albelor.cloud.bean.Snapshot> snapshots = getSnapshots(snapshotId);
		if (snapshots.isEmpty()) {
			throw IResourceManagement.ErrorCode.Resource_InvalidSnapshot_NotFound.cloudManagerFault(snapshotId);
		}

		return snapshots.get(0);
	}

	/**
	 * Returns the first image for the composite id or raises Resource_InvalidImageID_NotFound.
	 */
	public Image getImage(String imageId) throws CloudManagerFault {
		List<Image> images = getImages(imageId);
		if (images.isEmpty()) {
			throw IResourceManagement.ErrorCode.Resource_InvalidImageID_NotFound.cloudManagerFault(imageId);
		}

		return images.get(0);
	}

	/**
	 * Carries what restoreInstance needs after the VM is deployed: the created instance with its
	 * deploy response, the backed-up storages to recreate, and whether to attach them.
	 */
	protected static class RestoreInfo {
		private InstanceInfo instanceInfo;
		private List<AttachedStorage> attachStorages;
		private Boolean attachingDisk;
		public RestoreInfo(InstanceInfo instanceInfo, List<AttachedStorage> attachStorages, Boolean attachingDisk) {
			this.instanceInfo = instanceInfo;
			this.attachStorages = attachStorages;
			this.attachingDisk = attachingDisk;
		}

		public InstanceInfo getInstanceInfo() {
			return instanceInfo;
		}
		public List<AttachedStorage> getAttachStorages() {
			return attachStorages;
		}
		public Boolean isAttachingDisk() {
			return attachingDisk;
		}
	}

	/**
	 * Reads the stored backup JSON, applies the caller's overrides and deploys a VM from the
	 * backup's template. Non-null name and flavor replace the stored ones, while the zone always
	 * comes from the stored record. instanceDetail is merged field by field, but InstanceDetail
	 * defaults networkIds and group to empty values, so an override JSON that omits them still
	 * replaces the stored values; only a missing attachingDisk falls back.
	 */
	protected RestoreInfo internalRestoreInstance(
			String instanceBackupId, String name, String flavor, String zone, String instanceDetail,
			List<Tag> tags) throws CloudManagerFault, JsonProcessingException, IOException {
		String value = getStore().get(RT_InstanceBackup, instanceBackupId);
		ObjectMapper om = new ObjectMapper();
		BackupedInstanceDetail backuped = om.reader(BackupedInstanceDetail.class).readValue(value);
		backuped.name = name != null ? name : backuped.name;
		backuped.flavor = flavor != null ? flavor : backuped.flavor;
		if(instanceDetail != null) {
			InstanceDetail override = om.reader(InstanceDetail.class).readValue(instanceDetail);
			if(backuped.instanceDetail == null) {
				backuped.instanceDetail = override;
			}else{
				backuped.instanceDetail.group = override.group != null ? override.group : backuped.instanceDetail.group;
				backuped.instanceDetail.networkIds = override.networkIds != null ? override.networkIds : backuped.instanceDetail.networkIds;
				backuped.instanceDetail.attachingDisk = override.attachingDisk != null ? override.attachingDisk : backuped.instanceDetail.attachingDisk;
			}
		}
		// Merges tags by key: requested values overwrite stored ones, and requested tags with new
		// keys are appended. Example: stored env=prod, role=web plus requested env=dev, owner=ops
		// gives env=dev, role=web, owner=ops.
		List<Tag> tagsTemp = new ArrayList<Tag>(tags);
		for(Tag t : backuped.tags) {
			// Once every requested tag has been consumed, the remaining stored tags need no
			// further scanning.
			if(tagsTemp.isEmpty()) {
				break;
			}
			for(Iterator<Tag> iter = tagsTemp.iterator(); iter.hasNext(); ) {
				Tag override = iter.next();
				if(t.getKey().equals(override.getKey())) {
					t.setValue(override.getValue());
					iter.remove();
					break;
				}
			}
		}
		for(Tag t : tagsTemp) {
			backuped.tags.add(t);
		}

		// The merged detail is serialised again because internalCreateInstance takes it as JSON.
		// The backup id already has the templateId+zone form, so it is passed as the image id.
		String backupedDetail = om.writerWithType(InstanceDetail.class).writeValueAsString(backuped.instanceDetail);
		return new RestoreInfo(
				internalCreateInstance(backuped.name, backuped.flavor, instanceBackupId, backuped.zone,
						backupedDetail, backuped.tags),
						backuped.attachedStorages, backuped.instanceDetail.attachingDisk);
	}

	/**
	 * Restores an instance and its data disks. After the VM is deployed, a destroy rollback is
	 * registered. Each backed-up data volume is then recreated from its snapshot with its own
	 * delete rollback. When attachingDisk is true, a poller attaches the new volumes once the
	 * deploy job reports success. Every exception, CloudManagerFault included, is rethrown as
	 * InternalManagerError.
	 */
	public IResourceManagement.Instance restoreInstance(
			String instanceBackupId, String name, String flavor, String zone, String instanceDetail,
			List<Tag> tags) throws CloudManagerFault {

		try {
			RestoreInfo restoreInfo = internalRestoreInstance(
					instanceBackupId, name, flavor, zone, instanceDetail, tags);
			final InstanceInfo instanceInfo = restoreInfo.instanceInfo;
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						CloudnCompute compute = getCloudnEndpoint();
						compute.destroyVirtualMachine(instanceInfo.instance.getInstanceId());
					} catch (CloudManagerFault e) {
						throw new TransactionException(e);
					} catch (RestfulApplicationException e) {
						throw new TransactionException(e);
					}
				}
			});
			List<String> createdStorages = new ArrayList<String>();
			CloudnCompute compute = getCloudnEndpoint();
			for(AttachedStorage backupedStorage : restoreInfo.getAttachStorages()) {
				final CreateVolumeResponse response = compute.createVolume(new CreateVolumeRequest()
						.withName(backupedStorage.name)
						.withSnapshotid(backupedStorage.snapshotId));
				SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
					@Override
					public void rollback() throws TransactionException {
						try {
							CloudnCompute compute = getCloudnEndpoint();
							compute.deleteVolume(response.id);
						} catch (CloudManagerFault e) {
							throw new TransactionException(e);
						} catch (RestfulApplicationException e) {
							throw new TransactionException(e);
						}
					}
				});

				// The tags tie each recreated volume to the restored instance, to the volume it
				// replaces and to the snapshot it came from.
				CloudnUtil.addTags(compute, response.id, "Volume",
						new RTag("ownerInstanceId", instanceInfo.instance.getInstanceId()),
						new RTag("originalStorageId", backupedStorage.storageId),
						new RTag("sourceBackupId", backupedStorage.snapshotId)
						);

				createdStorages.add(response.id);
			}

			// Polling starts at once and repeats 10 seconds after each run. A null attachingDisk
			// counts as false, and no poller starts when no volume was created.
			if(restoreInfo.isAttachingDisk() != null && restoreInfo.isAttachingDisk() && !createdStorages.isEmpty()) {
				SessionService.scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run() {
						// The cloud context is read from the session that is current when the task
						// runs; it supplies the account resource id for the notifications.
						ICloudContext context = SessionService.current().get(ICloudContext.class);
						CloudnCompute compute;
						QueryAsyncJobResultResponse response;
						try {
							compute = getCloudnEndpoint();
							response = compute.queryAsyncJobResult(instanceInfo.responce.jobid);
						} catch (RestfulApplicationException | CloudManagerFault e) {
							CloudnUtil.notify_Cloudn_Instance_Exception(
									context.getAccessDestionation().getCloudAccountResource().getAccountResourceId(),
									instanceInfo.instance.getInstanceId(),
									Messages.messages().getString("message.validation.cloudn.instance.fail_to_get_status_of_instance_on_tracking", instanceInfo.instance.getInstanceId()),
									e
									);
							throw new InternalManagerError(e);
						}
						// On status 0 the run just returns and the next run polls again. On 1,
						// every created volume is attached, each failure is notified separately,
						// and the task then ends by throwing. On 2, the job's error code and text
						// are notified and thrown; any other status is thrown as unexpected.
						switch(response.jobstatus) {
						case "0":
							return;
						case "1":
							for(String storageId : createdStorages) {
								try {
									compute.attachVolume(storageId, instanceInfo.instance.getInstanceId());
								} catch(Exception e) {
									CloudnUtil.notify_Cloudn_Instance_Exception(
											context.getAccessDestionation().getCloudAccountResource().getAccountResourceId(),
											instanceInfo.instance.getInstanceId(),
											Messages.messages().getString("message.validation.cloudn.instance.fail_to_attach_storage_on_restoring", instanceInfo.instance.getInstanceId(), storageId),
											e
											);
								}
							}
							// ends the periodic task once the storages are attached
							throw new RuntimeException();
						case "2":
							String errorMessage = "errorcode=" + response.jobresult.errorcode + ",errortext=" + response.jobresult.errortext;
							CloudnUtil.notify_Cloudn_Instance_ErrorMessage(
									context.getAccessDestionation().getCloudAccountResource().getAccountResourceId(),
									instanceInfo.instance.getInstanceId(),
									Messages.messages().getString("message.validation.cloudn.instance.fail_to_get_status_of_instance_on_tracking", instanceInfo.instance.getInstanceId()),
									errorMessage
									);
							throw new InternalManagerError(errorMessage);
						default:
							throw new InternalManagerError("got unexpected status number. status=" + response.jobstatus);
						}
					}
				}, 0L, 10000L, TimeUnit.MILLISECONDS);
			}

			return instanceInfo.instance;
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Recreates a volume from a storage backup by passing the backup id to createStorage as the
	 * snapshot id with a null flavor, so the snapshot branch is taken. The stored name, zone and
	 * size are used unless the caller gives non-null values. Every failure becomes
	 * InternalManagerError.
	 */
	public IResourceManagement.Storage restoreStorage(String storageBackupId, String name, String flavor, Integer size,
			String zone, String storageDetail) throws CloudManagerFault {
		try {
			String value = getStore().get(RT_StorageBackup, storageBackupId);
			ObjectMapper om = new ObjectMapper();
			ObjectReader or = om.reader(BackupedStorageDetail.class);
			BackupedStorageDetail backuped = or.readValue(value);
			backuped.name = name != null ? name : backuped.name;
			backuped.flavor = flavor != null ? flavor : backuped.flavor;
			backuped.zone = zone != null ? zone : backuped.zone;
			backuped.size = size != null ? size : backuped.size;
			return createStorage(backuped.name, null, backuped.size, storageBackupId, backuped.zone, null);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Builds the StorageBackup bean from the JSON stored under the snapshot id; the raw snapshot
	 * supplies only the id and the actual resource.
	 */
	protected IResourceManagement.StorageBackup createStorageBackup(Snapshot snapshot) {
		try {
			ObjectMapper om = new ObjectMapper();
			ObjectReader or = om.reader(BackupedStorageDetail.class);
			ObjectWriter ow = om.writerWithType(StorageDetail.class);
			String backupDetail = getStore().get(RT_StorageBackup, snapshot.id);
			final BackupedStorageDetail backuped = or.readValue(backupDetail);
			final IResourceManagement.StorageBackup storageBackup = new IResourceManagement.StorageBackup();
			storageBackup.setResourceType(RT_StorageBackup);
			storageBackup.setStorageBackupId(snapshot.id);
			storageBackup.setName(backuped.name);
			storageBackup.setStorageId(backuped.storageId);
			storageBackup.setDescription(backuped.description);
			storageBackup.setCreateTime(backuped.createTime);
			storageBackup.setBackupedData(new IResourceManagement.StorageBackup.BackupedData());
			storageBackup.getBackupedData().setName(backuped.name);
			storageBackup.getBackupedData().setFlavor(backuped.flavor);
			storageBackup.getBackupedData().setZone(backuped.zone);
			storageBackup.getBackupedData().setStorageDetail(ow.writeValueAsString(backuped.storageDetail));
			storageBackup.setActualResource(snapshot);
			return storageBackup;
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Fetches one snapshot by id; a snapshot in Error state yields null instead of a bean.
	 */
	public IResourceManagement.StorageBackup getStorageBackup(String storageBackupId) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			ListSnapshotsResponse response = compute.listSnapshots(new ListSnapshotsRequest().withId(storageBackupId));
			// An empty listing makes get(0) throw IndexOutOfBoundsException, which is wrapped as
			// InternalManagerError below.
			Snapshot snapshot = response.snapshots.get(0);
			if(response.snapshots.get(0).state.equals("Error")) {
				return null;
			}
			return createStorageBackup(snapshot);
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	public List<IResourceManagement.StorageBackup> getStorageBackups(String... storageBackupId) throws CloudManagerFault {
		return getStorageBackups(Arrays.asList(storageBackupId));
	}

	/**
	 * Treats the store as the list of known backups. The candidates are the stored storage-backup
	 * ids, narrowed to the requested ones in request order. Each candidate listed as a non-Error
	 * snapshot becomes a bean and leaves the candidate list. The ids left over, whose snapshot is
	 * missing or in Error, have their store entries deleted, with failures only logged.
	 */
	public List<IResourceManagement.StorageBackup> getStorageBackups(List<String> storageBackupIds) throws CloudManagerFault {
		List<IResourceManagement.StorageBackup> storageBackups = new ArrayList<IResourceManagement.StorageBackup>();
		try {
			CloudnCompute compute = getCloudnEndpoint();
			ListSnapshotsResponse response = compute.listSnapshots();

			List<String> filterdList = new ArrayList<String>(getStore().getIds(RT_StorageBackup));
			if(!storageBackupIds.isEmpty()) {
				List<String> tempfilterdList = new ArrayList<String>();
				for(String sid1 : storageBackupIds) {
					for(String sid2 : filterdList) {
						if(sid1.equals(sid2)) {
							tempfilterdList.add(sid1);
							break;
						}
					}
				}
				// If none of the requested ids are in the store, nothing is returned.
				filterdList = tempfilterdList;
			}

			for(Iterator<String> iter = filterdList.iterator(); iter.hasNext();) {
				String storageBackupId = iter.next();
				// The labelled block lets an Error snapshot end the search without removing its
				// id, so that id is pruned below.
				listsnapshot: {
					for(Snapshot snapshot : response.snapshots) {
						if(storageBackupId.equals(snapshot.id)) {
							if(snapshot.state.equals("Error")) {
								break listsnapshot;
							}

							storageBackups.add(createStorageBackup(snapshot));
							iter.remove();
							break;
						}
					}
				}
			}

			for(String storageBackupId : filterdList) {
				try {
					getStore().remove(RT_StorageBackup, storageBackupId);
				} catch (Exception e) {
					Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
				}
			}

			return storageBackups;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * This implementation reports no load balancers, and the register and unregister calls below
	 * do nothing.
	 */
	public List<IResourceManagement.LoadBalancer> getLoadBalancers() throws CloudManagerFault {
		return Collections.emptyList();
	}

	public void registerInstanceToLoadBalancer(String lbId, String instanceId)
			throws CloudManagerFault {
	}

	public void unregisterInstanceToLoadBalancer(String lbId, String instanceId)
			throws CloudManagerFault {
	}

	/**
	 * Backs up the ROOT volume and every data volume by passing null for storageIds.
	 */
	public IResourceManagement.InstanceBackup createInstanceBackup(String instanceId, String name, String description,
			Boolean noReboot, String backupOption) throws CloudManagerFault {
		return createInstanceBackup(instanceId, name, description, noReboot, null, backupOption);
	}

	/**
	 * Creates an instance backup from a stopped VM. The ROOT volume becomes a template whose id is
	 * the backup id. Data volumes are snapshotted: all of them when storageIds is null, otherwise
	 * only the listed ones. Each created object gets its own delete rollback. The template is
	 * tagged with SourceInstanceId, the metadata is stored under templateId+zone, and the bean is
	 * built from that record. noReboot true is rejected outright, as is any VM whose state is not
	 * stopped.
	 */
	public IResourceManagement.InstanceBackup createInstanceBackup(String instanceId, String name, String description,
			Boolean noReboot, List<String> storageIds, String backupOption) throws CloudManagerFault {
		try {
			CloudnCompute compute = getCloudnEndpoint();
			if(noReboot != null && noReboot) {
				throw com.albelor.cloud.cloudn.ErrorCode.INSTANCE_BACKUP_NEED_VM_TO_BE_STOPPED.cloudManagerFault(instanceId);
			}
			ListVirtualMachinesResponse response = compute.listVirtualMachines(new ListVirtualMachinesRequest().withId(instanceId));
			if (response.virtualMachines.isEmpty()) {
				throw com.albelor.cloud.cloudn.ErrorCode.VM_NOT_FONUD.cloudManagerFault(instanceId);
			}

			final VirtualMachine vm = response.virtualMachines.get(0);
			if (!"stopped".equalsIgnoreCase(vm.state)) {
				throw com.albelor.cloud.cloudn.ErrorCode.INSTANCE_BACKUP_NEED_VM_TO_BE_STOPPED.cloudManagerFault(instanceId);
			}

			String backupId = null;
			List<AttachedStorage> snapshotIds = new ArrayList<AttachedStorage>();
			ListVolumesResponse volumelist = compute.listVolumes(new ListVolumesRequest().withVirtualMachineId(vm.id));

			for(Volume v : volumelist.volumes) {
				if(v.type.equals("ROOT")) {
					final CreateTemplateResponse response2 = compute.createTemplate(new CreateTemplateRequest()
							.withName(name)
							.withDisplaytext(description)
							.withOstypeid(vm.guestosid)
							.withVolumeid(v.id)
							);
					SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
						final String templateId = response2.id;
						@Override
						public void rollback() throws TransactionException {
							try {
								CloudnCompute compute = getCloudnEndpoint();
								String zonId = null;
								compute.deleteTemplate(templateId, zonId);
							} catch (CloudManagerFault e) {
								throw new TransactionException(e);
							} catch (RestfulApplicationException e) {
								throw new TransactionException(e);
							}
						}
					});

					// A VM without a ROOT volume leaves backupId null and ends in the error below.
					backupId = response2.id;
				}else if(storageIds == null || storageIds.contains(v.id)) {
					final CreateSnapshotResponse response2 = compute.createSnapshot(new CreateSnapshotRequest().withVolumeid(v.id));
					SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
						final String snapshotId = response2.id;
						@Override
						public void rollback() throws TransactionException {
							try {
								CloudnCompute compute = getCloudnEndpoint();
								String zonId = null;
								compute.deleteSnapshot(snapshotId, zonId);
							} catch (CloudManagerFault e) {
								throw new TransactionException(e);
							} catch (RestfulApplicationException e) {
								throw new TransactionException(e);
							}
						}
					});

					snapshotIds.add(new AttachedStorage(v.name, v.id, response2.id));
				}
			}

			if(backupId == null) {
				throw new InternalManagerError("not create instancebackup. instance=" + instanceId);
			}

			compute.createTags(
					new CreateTagsRequest()
					.withResourceids(backupId)
					.withResourcetype("Template")
					.withTag(new RTag().withKey("SourceInstanceId").withValue(instanceId))
			);

			// If the self listing does not yet return the template, a Template is built locally
			// from the id, the VM's zone and the current time. The time uses the pattern
			// convertDate parses, because it becomes the backup's createTime.
			ListTemplatesResponse response2 = compute.listTemplates(new ListTemplateRequest().withId(backupId).withTemplatefilter("self"));
			Template template = null;
			if(response2.template.isEmpty()) {
				template = new Template();
				template.id = backupId;
				template.zonename = vm.zonename;
				template.created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
			}else{
				template = response2.template.get(0);
			}

			registStoredInstanceBackupData(vm, template, snapshotIds);

			final IResourceManagement.InstanceBackup instanceBackup = createInternalInstanceBackup(createImageId(template.id, template.zonename));
			instanceBackup.setName(name);
			instanceBackup.setDescription(description);
			{
				ListOSTypesResponse ostypesList = compute.listOsTypes(new ListOsTypesRequest().withId(vm.guestosid));
				if (ostypesList.ostypes.isEmpty()) {
					throw new InternalManagerError("not found ostype of vm created. vm=" + vm.id);
				}
				instanceBackup.setPlatform(getOSType(ostypesList.ostypes.get(0).description));
			}
			instanceBackup.setActualResource(template);

			return instanceBackup;
		} catch(CloudManagerFault e) {
			throw e;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}

	}

	/**
	 * Writes the BackupedInstanceDetail JSON under the key templateId+zone, for example
	 * tmplA+zone1. It records the VM id, display name, service offering id, zone, template
	 * creation time, snapshot list, VM tags, the network id of each NIC and the group, which is
	 * what internalRestoreInstance uses to redeploy.
	 */
	protected void registStoredInstanceBackupData(VirtualMachine vm, Template template, List<AttachedStorage> snapshotIds) throws JsonProcessingException, CloudManagerFault {
		String backupId = createImageId(template.id, template.zonename);

		BackupedInstanceDetail backupedData = new BackupedInstanceDetail();
		backupedData.instanceId = vm.id;
		backupedData.name = vm.displayname;
		backupedData.flavor = vm.serviceofferingid;
		backupedData.zone = vm.zonename;
		backupedData.createTime = convertDate(template.created);
		backupedData.attachedStorages = new ArrayList<AttachedStorage>(snapshotIds);
		backupedData.tags = new ArrayList<>();
		for (com.albelor.cloud.cloudn.rest.Tag t : vm.tags) {
			backupedData.tags.add(new Tag(t.key, t.value));
		}

		backupedData.instanceDetail = new InstanceDetail();
		backupedData.instanceDetail.networkIds = new ArrayList<String>();
		for(Nic nic : vm.nic) {
			backupedData.instanceDetail.networkIds.add(nic.networkid);
		}
		backupedData.instanceDetail.group = vm.group;

		ObjectMapper om = new ObjectMapper();
		ObjectWriter ow = om.writerWithType(BackupedInstanceDetail.class);
		String backupedDetail = ow.writeValueAsString(backupedData);
		getStore().put(RT_InstanceBackup, backupId, backupedDetail);

	}

	/**
	 * Deletes each data-volume snapshot recorded in the stored backup, logging REST failures and
	 * continuing with the rest; an unreadable record becomes InternalManagerError.
	 */
	protected void deleteRelationalSnapshot(String instanceBackupId) throws CloudManagerFault {
		CloudnCompute compute = getCloudnEndpoint();
		String resource = getStore().get(RT_InstanceBackup, instanceBackupId);
		ObjectMapper om = new ObjectMapper();
		ObjectReader or = om.reader(BackupedInstanceDetail.class);
		BackupedInstanceDetail detail;
		try {
			detail = or.readValue(resource);
		} catch (IOException e1) {
			throw new InternalManagerError(e1);
		}
		for(AttachedStorage snapshotId : detail.attachedStorages) {
			try {
				compute.deleteSnapshot(snapshotId.snapshotId, null);
			} catch(RestfulApplicationException e) {
				Logger logger = Logger.getLogger(this.getClass());
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Builds the InstanceBackup bean from the stored record alone; name, description, platform and
	 * actual resource are left to the caller, which takes them from the template or sets empty
	 * values.
	 */
	protected IResourceManagement.InstanceBackup createInternalInstanceBackup(String id) throws CloudManagerFault, JsonProcessingException, IOException {
		ObjectMapper om = new ObjectMapper();
		ObjectReader or = om.reader(BackupedInstanceDetail.class);
		ObjectWriter ow = om.writerWithType(InstanceDetail.class);
		String backupDetail = getStore().get(RT_InstanceBackup, id);
		final BackupedInstanceDetail backuped = or.readValue(backupDetail);
		final IResourceManagement.InstanceBackup instanceBackup = new IResourceManagement.InstanceBackup();
		instanceBackup.setResourceType(RT_InstanceBackup);
		instanceBackup.setInstanceBackupId(id);
		instanceBackup.setInstanceId(backuped.instanceId);
		instanceBackup.setCreateTime(backuped.createTime);
		instanceBackup.setBackupedData(new IResourceManagement.InstanceBackup.BackupedData());
		instanceBackup.getBackupedData().setName(backuped.name);
		instanceBackup.getBackupedData().setFlavor(backuped.flavor);
		instanceBackup.getBackupedData().setZone(backuped.zone);
		instanceBackup.getBackupedData().setTags(backuped.tags);
		instanceBackup.getBackupedData().setInstanceDetail(ow.writeValueAsString(backuped.instanceDetail));
		return instanceBackup;
	}

	/**
	 * Returns null rather than throwing when the backup is not found.
	 */
	public IResourceManagement.InstanceBackup getInstanceBackup(String instanceBackupId) throws CloudManagerFault {
		List<IResourceManagement.InstanceBackup> l = getInstanceBackups(instanceBackupId);
		return l.isEmpty() ? null : l.get(0);
	}

	public List<IResourceManagement.InstanceBackup> getInstanceBackups(String... instanceBackupIds) throws CloudManagerFault {
		return getInstanceBackups(Arrays.asList(instanceBackupIds));
	}

	/**
	 * Lists the account's own templates, narrowed by the requested composite ids if any, and pairs
	 * them with stored backup records. A stored id with a template becomes a full bean. A stored
	 * id without one is returned with empty name and description while isInstanceBackupCreating
	 * reports it as still within the creation window; otherwise its store entry is removed. Per-id
	 * failures in that last step are only logged.
	 */
	public List<IResourceManagement.InstanceBackup> getInstanceBackups(List<String> instanceBackupIds) throws CloudManagerFault {
		try {
			List<Filter> filters = Collections.emptyList();
			if(instanceBackupIds.isEmpty()) {
				filters = Arrays.asList(
						new Filter("category", "self")
						);
			}else{
				filters = Arrays.asList(
						new Filter("category", "self"),
						new Filter("image-id", instanceBackupIds)
						);
			}
			List<ImageBucket> response = internalGetImagesWithFilter(filters);

			// Store ids are the composite templateId+zone keys written by
			// registStoredInstanceBackupData, so they compare directly with the Image ids built
			// from listed templates.
			List<String> filterdList = new ArrayList<String>(getStore().getIds(RT_InstanceBackup));
			if(!instanceBackupIds.isEmpty()) {
				List<String> tempfilterdList = new ArrayList<String>();
				for(String sid1 : instanceBackupIds) {
					for(String sid2 : filterdList) {
						if(sid1.equals(sid2)) {
							tempfilterdList.add(sid1);
							break;
						}
					}
				}
				// Same as in getStorageBackups: no stored match means no ids are examined.
				filterdList = tempfilterdList;
			}

			List<IResourceManagement.InstanceBackup> instanceBackups = new ArrayList<>();
			for(Iterator<String> iter = filterdList.iterator(); iter.hasNext();) {
				String instanceBackupId = iter.next();
				for(ImageBucket ib : response) {
					if(instanceBackupId.equals(ib.cloudImgae.getImageId())) {
						IResourceManagement.InstanceBackup instanceBackup = createInternalInstanceBackup(instanceBackupId);
						instanceBackup.setName(ib.cloudImgae.getName());
						instanceBackup.setDescription(ib.cloudImgae.getDescription());
						// The platform is derived from the template's OS type name, while the name
						// and description come from the listed image.
						instanceBackup.setPlatform(getOSType(ib.cloudnImgae.ostypename));
						instanceBackup.setActualResource(ib);

						instanceBackups.add(instanceBackup);
						iter.remove();
						break;
					}
				}
			}

			for(String instanceBackupId : filterdList) {
				try {
					if(isInstanceBackupCreating(instanceBackupId)) {
						IResourceManagement.InstanceBackup instanceBackup = createInternalInstanceBackup(instanceBackupId);
						instanceBackup.setName("");
						instanceBackup.setDescription("");
						instanceBackup.setPlatform(null);
						instanceBackup.setActualResource(null);

						instanceBackups.add(instanceBackup);
						continue;
					}else{
						getStore().remove(RT_InstanceBackup, instanceBackupId);
					}
				} catch (Exception e) {
					Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
				}
			}

			return instanceBackups;
		}catch(CloudManagerFault e) {
			throw e;
		} catch (RestfulApplicationException e) {
			throw new CloudManagerFault(e.getMessageWithoutErrorCode(), e.getErrorCode(), e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Compares the milliseconds elapsed since the stored createTime with the
	 * cloudn_flat_until_template_created option, read as milliseconds. Example: with 600000
	 * configured, a backup created 300000 ms ago is still creating, and one created 900000 ms ago
	 * is not.
	 */
	protected boolean isInstanceBackupCreating(String instanceBackupId) throws CloudManagerFault, JsonProcessingException, IOException {
		ObjectMapper om = new ObjectMapper();
		ObjectReader or = om.reader(BackupedInstanceDetail.class);
		BackupedInstanceDetail detail = or.readValue(getStore().get(RT_InstanceBackup, instanceBackupId));
		return new Date().getTime() - detail.createTime.getTime() < Long.parseLong(CloudnOptionPropertyConstants.cloudn_flat_until_template_created.value());
	}

	/**
	 * Deletes the template behind an instance backup, then its data snapshots, then the store
	 * entry. REST failures while finding or deleting the template are only logged. Because t is
	 * assigned before deleteTemplate runs, a found template leads to snapshot deletion even if its
	 * own delete failed. A backup with no template left keeps its snapshots and loses only the
	 * store entry.
	 */
	public void deleteInstanceBackup(final String instanceBackupId) throws CloudManagerFault {
		CloudnCompute compute = getCloudnEndpoint();
		ImageBucket t = null;
		try {
			List<ImageBucket> response = internalGetImagesWithFilter(new Filter("image-id", instanceBackupId), new Filter("category", "self"));
			if(!response.isEmpty()) {
				compute.deleteTemplate((t = response.get(0)).cloudnImgae.id, null);
			}
		} catch(RestfulApplicationException e) {
			Logger logger = Logger.getLogger(this.getClass());
			logger.error(e.getMessage(), e);
		}
		if(t != null) {
			deleteRelationalSnapshot(instanceBackupId);
		}

		try {
			getStore().remove(RT_InstanceBackup, instanceBackupId);
		} catch (Exception e) {
			Logger logger = Logger.getLogger(this.getClass());
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Key under which getCloudnEndpoint and the flavor and zone helpers look up the region's
	 * compute endpoint.
	 */
	@Override
	protected String getComputeId() {
		return "compute";
	}

	@Override
	protected String getServiceId() {
		return "cloudn_vpc";
	}

	@Override
	protected String getDefaultRegion() {
		return "jp-e1";
	}

	/**
	 * An instance is visible unless its state maps to stopping and it has no row in the database,
	 * so a stopping VM is shown only when it is registered there.
	 */
	protected Boolean isCorrectedInstance(VirtualMachine virtualMachine) {
		return !instanceStateKind(virtualMachine.state).equals(InstanceStateKind.stopping)
				|| isRegisteredInstance(virtualMachine.id);
	}

	/**
	 * Lists the VM by id; a VM that is no longer listed counts as not visible.
	 */
	protected Boolean isCorrectedInstance(String instanceId) throws RestfulApplicationException, CloudManagerFault {
		List<VirtualMachine> virtualMachines = getCloudnEndpoint().listVirtualMachines(new ListVirtualMachinesRequest().withId(instanceId)).virtualMachines;
		if(virtualMachines.size() < 1) {
			return false;
		}
		return isCorrectedInstance(virtualMachines.get(0));
	}

	/**
	 * A volume is visible when it is neither expunging nor expunged, and it either has no VM, is a
	 * data volume, or is a ROOT volume whose VM is not Destroyed and is itself visible. The ROOT
	 * case costs one extra listVirtualMachines call per volume.
	 */
	protected Boolean isCorrectedStorage(Volume volume) throws RestfulApplicationException, CloudManagerFault {
		return (volume.virtualmachineid == null ||
				(!volume.type.equals("ROOT") ||
						((volume.vmstate == null || !volume.vmstate.equals("Destroyed")) && isCorrectedInstance(volume.virtualmachineid)))) &&
				(!volume.state.equalsIgnoreCase("expunged") && !volume.state.equalsIgnoreCase("expunging"));
	}

	/**
	 * Looks up the instance row by the composite key of instance id, current region and account
	 * resource id, all taken from the session's cloud context.
	 */
	protected Boolean isRegisteredInstance(String instanceId) {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		ICloudContext context = SessionService.current().get(ICloudContext.class);
		CloudInstanceDao instance = em.find(CloudInstanceDao.class,
				new CloudInstanceDao.CloudInstancePK(
						instanceId,
						context.getCurrentRegion().getRegion(),
						context.getAccessDestionation().getCloudAccountResource().getAccountResourceId()
						)
				);
		return instance != null;
	}

	/**
	 * Account resource id of the session's cloud context, used in the job-tracking keys.
	 */
	protected String getAccountResourceId() {
		return SessionService.current().get(ICloudContext.class)
				.getAccessDestionation().getCloudAccountResource().getAccountResourceId();
	}
}
