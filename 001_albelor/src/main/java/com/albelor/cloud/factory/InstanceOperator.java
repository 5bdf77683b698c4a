/*
 * Launches, starts, stops, terminates and syncs EC2 instances for one cloud user, keeping a
 * database row for each instance and, optionally, a repository node linked to that row.
 * createInstance, createInstanceByTemplate and restoreInstance each build an
 * InternalCreateInstanceRequest and pass it to internalCreateInstance. That method launches the
 * instance, tags it, writes the row, registers the node and starts state monitoring, and it
 * terminates the instance if any of those steps fails. update and updateAll read EC2 and the
 * database, then pass each instance/row pair to internalUpdate, whose behaviour depends on the
 * update, regist and relation flags set at construction. A per-region counter, shared by every
 * operator, stops syncs from inserting rows while a creation in that region is still running.
 */
package com.albelor.cloud.factory;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesResult;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.InstanceDetail;
import com.albelor.cloud.bean.InstanceRegistStateType;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupPK;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupUtil;
import com.albelor.cloud.ejb.entity.CloudInstanceData;
import com.albelor.cloud.ejb.entity.CloudInstanceLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceLocalHome;
import com.albelor.cloud.ejb.entity.CloudInstancePK;
import com.albelor.cloud.ejb.entity.CloudInstanceUtil;
import com.albelor.cloud.ejb.entity.CloudTemplateLocal;
import com.albelor.cloud.ejb.entity.CloudTemplateLocalHome;
import com.albelor.cloud.ejb.entity.CloudTemplatePK;
import com.albelor.cloud.ejb.entity.CloudTemplateUtil;
import com.albelor.cloud.ejb.entity.CloudTypeLocal;
import com.albelor.cloud.ejb.entity.CloudTypeUtil;
import com.albelor.cloud.util.Messages;
import com.albelor.cloud.util.aws.AWSErrorCode;
import com.albelor.cloud.util.aws.AWSUtil;
import com.albelor.cloud.util.aws.AmazonEC2Provider;
import com.albelor.cloud.util.aws.HinemosUtil;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.UsedFacility;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerLocalHome;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.DuplicateKeyException;
import javax.ejb.FinderException;

import org.jboss.logging.Logger;

/**
 * The constructor is private, so instances come only from the two static createInstanceOperator
 * factories, which fix the flags for the operator's lifetime.
 */
public class InstanceOperator {
	/**
	 * Filled lazily by getLogger on first use.
	 */
	private Logger logger;
	private CloudUser user;
	/**
	 * Static, so every operator in the JVM shares it; getCloudType loads it once from the first
	 * entity that findAll returns.
	 */
	private static CloudTypeLocal cloudType;
	/**
	 * Created lazily by getRepositoryControllerLocal and reused for the rest of this operator's
	 * life.
	 */
	private RepositoryControllerLocal repositoryLocal;
	/**
	 * Created lazily by getCloudInstanceLocalHome and cached per operator.
	 */
	private CloudInstanceLocalHome cloudInstanceLocalHome;
	/**
	 * When false, internalUpdate writes no database changes: no new rows, no refreshed names or
	 * IPs, no deleted status.
	 */
	private boolean update;
	/**
	 * When true, a sync may create repository nodes for instances and start node deletion for
	 * instances that have gone.
	 */
	private boolean regist;
	/**
	 * When true, a newly linked node is also assigned to the scopes listed in the instance's scope
	 * tag (see relateExistedScope).
	 */
	private boolean relation;
	/**
	 * The value "public" selects the public IP and DNS name; any other value, null included,
	 * selects the private ones.
	 */
	private String ipType;

	/**
	 * Counts the instance creations running in one region. While the count is
	 * non-zero, a sync must not create rows for unknown instances. Otherwise it could race with a
	 * create that is registering the same instance.
	 */
	private static class CriticalPoint {
		/**
		 * Several threads may create or sync in the same region at once, so the count uses atomic
		 * updates rather than a lock; each enter must be paired with one leave.
		 */
		private AtomicInteger syncCount = new AtomicInteger();

		public void enter() {
			syncCount.incrementAndGet();
		}

		public void leave() {
			syncCount.decrementAndGet();
		}

		/**
		 * Returns a snapshot. A creation can begin right after this returns, so callers use it
		 * once per pass as a hint, not as a lock.
		 */
		public boolean isEntering() {
			return syncCount.get() != 0;
		}
	}

	/**
	 * Result of one updateAll pass. both holds instances matched to a row, onlyAws holds EC2
	 * instances that now have a row, and onlyCloud holds rows with no live instance that survived
	 * the sync. The lists are wrapped read-only, not copied.
	 */
	public class UpdateAllResult {
		public final String regionName;
		public final List<InstanceMapping> both;
		public final List<InstanceMapping> onlyAws;
		public final List<CloudInstanceLocal> onlyCloud;

		public UpdateAllResult(String regionName, List<InstanceMapping> both,
				List<InstanceMapping> onlyAws, List<CloudInstanceLocal> onlyCloud) {
			this.regionName = regionName;
			this.both = Collections.unmodifiableList(both);
			this.onlyAws = Collections.unmodifiableList(onlyAws);
			this.onlyCloud = Collections.unmodifiableList(onlyCloud);
		}

		/**
		 * Flattens the three groups in a fixed order: both, then onlyAws, then onlyCloud.
		 * onlyCloud entries are built without EC2 data because no Instance exists for them. The
		 * facility name is looked up per entry, so a null facility id reaches that lookup for rows
		 * with no node.
		 */
		public List<CloudInstance> getCloudInstances() {
			List<CloudInstance> cloudInstaces = new ArrayList<CloudInstance>();
			for (InstanceMapping mapping : both) {
				cloudInstaces.add(new CloudInstance(mapping.cloudInstance.getDetail(),
						mapping.awsInstance, HinemosUtil.getFacilityName(mapping.cloudInstance.getFacilityId())));
				getLogger().debug("Both : facilityId=" + mapping.cloudInstance.getFacilityId()
						+ ", instanceId=" + mapping.cloudInstance.getInstanceId());
			}
			for (InstanceMapping mapping : onlyAws) {
				cloudInstaces.add(new CloudInstance(mapping.cloudInstance.getDetail(),
						mapping.awsInstance, HinemosUtil.getFacilityName(mapping.cloudInstance.getFacilityId())));
				getLogger().debug("AWS : instanceId=" + mapping.cloudInstance.getInstanceId());
			}
			for (CloudInstanceLocal ci : onlyCloud) {
				cloudInstaces.add(new CloudInstance(ci.getDetail(), HinemosUtil.getFacilityName(ci.getFacilityId())));
				getLogger().debug("Cloud : facilityId=" + ci.getFacilityId()
						+ ", instanceId=" + ci.getInstanceId());
			}
			return cloudInstaces;
		}
	}

	/**
	 * Outcome of syncing one instance. Either field can be null: awsInstance is null when EC2 has
	 * no live instance, and cloudInstance is null when no row exists or the row was removed during
	 * the sync.
	 */
	public class UpdateResult {
		public final Instance awsInstance;
		public final CloudInstanceLocal cloudInstance;

		public UpdateResult(Instance awsInstance, CloudInstanceLocal cloudInstance) {
			this.awsInstance = awsInstance;
			this.cloudInstance = cloudInstance;
		}

		/**
		 * Returns null whenever no row exists, even if EC2 has the instance. With a row but no
		 * instance, the result carries only the stored details.
		 */
		public CloudInstance getCloudInstance() {
			if (cloudInstance != null) {
				if (awsInstance != null) {
					return new CloudInstance(cloudInstance.getDetail(), awsInstance,
							HinemosUtil.getFacilityName(cloudInstance.getFacilityId()));
				} else {
					return new CloudInstance(cloudInstance.getDetail(), HinemosUtil.getFacilityName(cloudInstance.getFacilityId()));
				}
			}
			return null;
		}
	}

	/**
	 * Common input to internalCreateInstance, filled from the three public creation requests.
	 * templateId stays null except on the template path, and it is copied into the new row.
	 */
	private static class InternalCreateInstanceRequest {
		private NodeDetail nodeDetail;
		private InstanceDetail instanceDetail;
		private String region;
		private String availabilityZone;
		private String subnetId;
		private String imageId;
		private String templateId;

		public InternalCreateInstanceRequest(NodeDetail nodeDetail,
				InstanceDetail instanceDetail, String region, String availabilityZone, String subnetId, String imageId, String templateId) {
			this.nodeDetail = nodeDetail;
			this.instanceDetail = instanceDetail;
			this.region = region;
			this.availabilityZone = availabilityZone;
			this.subnetId = subnetId;
			this.imageId = imageId;
			this.templateId = templateId;
		}

		/**
		 * Starts with empty NodeDetail and InstanceDetail objects so restoreInstance can set
		 * fields on them directly without null checks.
		 */
		public InternalCreateInstanceRequest() {
			nodeDetail = new NodeDetail();
			instanceDetail = new InstanceDetail();
		}

		public NodeDetail getNodeDetail() {
			return nodeDetail;
		}

		public void setNodeDetail(NodeDetail nodeDetail) {
			this.nodeDetail = nodeDetail;
		}

		public InstanceDetail getInstanceDetail() {
			return instanceDetail;
		}

		public void setInstanceDetail(InstanceDetail instanceDetail) {
			this.instanceDetail = instanceDetail;
		}

		public String getRegion() {
			return region;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public String getAvailabilityZone() {
			return availabilityZone;
		}

		public void setAvailabilityZone(String availabilityZone) {
			this.availabilityZone = availabilityZone;
		}

		public String getImageId() {
			return imageId;
		}

		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		public void setTemplateId(String templateId) {
			this.templateId = templateId;
		}
		
		public String getTemplateId() {
			return templateId;
		}

		public String getSubnetId() {
			return subnetId;
		}

		public void setSubnetId(String subnetId) {
			this.subnetId = subnetId;
		}
	}

	/**
	 * Pairs an EC2 instance with its database row; updateAll builds these both for id matches and
	 * for rows newly created by internalUpdate.
	 */
	private static class InstanceMapping {
		public Instance awsInstance;
		public CloudInstanceLocal cloudInstance;

		InstanceMapping(Instance awsInstance, CloudInstanceLocal cloudInstance) {
			this.awsInstance = awsInstance;
			this.cloudInstance = cloudInstance;
		}
	}

	/**
	 * Keyed by region name and shared by all operators. The synchronized getter makes two threads
	 * asking for the same region receive the same counter. Entries are never removed, so there is
	 * at most one counter per region name ever used.
	 */
	private static Map<String, CriticalPoint> criticalPointMap = new HashMap<String, CriticalPoint>();
	private static synchronized CriticalPoint getCriticalPoint(String regionName) {
		CriticalPoint cp = criticalPointMap.get(regionName);
		if (cp == null) {
			cp = new CriticalPoint();
			criticalPointMap.put(regionName, cp);
		}
		return cp;
	}

	/**
	 * The assert runs only when assertions are enabled; otherwise a null user fails later, when
	 * getAccountId or getAmazonEC2 dereferences it.
	 */
	private InstanceOperator(CloudUser user, String ipType, boolean upate, boolean regist, boolean relation)
			throws CloudManagerFault {
		assert user != null;
		this.user = user;
		this.ipType = ipType;
		this.update = upate;
		this.regist = regist;
		this.relation = relation;
	}

	/**
	 * Passes a null templateId. After a successful launch, the agent is registered for the
	 * returned facility id, but only when node registration produced one.
	 */
	public CloudInstance createInstance(CreateInstanceRequest request) throws CloudManagerFault {
		getLogger().debug("enter createInstance");
		InternalCreateInstanceRequest internalRequest =
				new InternalCreateInstanceRequest(request.getNodeDetail(),
						request.getInstanceDetail(), request.getRegion(),
						request.getAvailabilityZone(), request.getSubnetId(), request.getImageId(), null);
		CloudInstance instance = internalCreateInstance(internalRequest);
		if(instance.getFacilityId() != null) {
			TemplateJobOperator.registAgent(instance.getFacilityId());
		}
		return instance;
	}
	
	/**
	 * The template is found by its id plus this user's account id. Region and image id come from
	 * the template; zone, subnet and the node and instance details come from the request. Every
	 * exception, including a CloudManagerFault from internalCreateInstance, is wrapped in a new
	 * CloudManagerFault.
	 */
	public CloudInstance createInstanceByTemplate(CreateInstanceByTemplateRequest request) throws CloudManagerFault {
		getLogger().debug("enter createInstanceByTemplate");
		try {
			CloudTemplateLocalHome home = CloudTemplateUtil.getLocalHome();
			CloudTemplateLocal local = home.findByPrimaryKey(new CloudTemplatePK(
					request.getTemplateId(), getAccountId()));
			InternalCreateInstanceRequest internalRequest = new InternalCreateInstanceRequest();
			internalRequest.setNodeDetail(request.getNodeDetail());
			internalRequest.setInstanceDetail(request.getInstanceDetail());
			internalRequest.setRegion(local.getRegion());
			internalRequest.setAvailabilityZone(request.getAvailabilityZone());
			internalRequest.setSubnetId(request.getSubnetId());
			internalRequest.setImageId(local.getImageId());
			internalRequest.setTemplateId(request.getTemplateId());
			return internalCreateInstance(internalRequest);
			
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
		
	}

	/**
	 * Runs the steps in a fixed order: launch, tag, insert the row, create or replace the node,
	 * then start monitoring. If anything throws after the launch, the finally block terminates the
	 * instance so no untracked instance is left running. The EC2 client is obtained before the
	 * try, so a failure there leaves the region counter untouched.
	 */
	protected CloudInstance internalCreateInstance(InternalCreateInstanceRequest request) throws CloudManagerFault {
		getLogger().debug("enter internalCreateInstance");
		AmazonEC2 ec2 = getAmazonEC2(request.getRegion());
		Instance instance = null;
		boolean success = false;
		try {
			// Entered before the launch and left in finally, so the count stays balanced on every
			// path. While it is raised, internalUpdate in this region will not insert a row for
			// the new, still unknown instance, which would otherwise collide with
			// createCloudInstanceLocal below.
			getCriticalPoint(request.getRegion()).enter();
			//インスタンス作成
			RunInstancesRequest awsRequest = new RunInstancesRequest()
					.withInstanceType(
					request.getInstanceDetail().getInstanceType() == null ?
							InstanceType.T1Micro.toString() : request.getInstanceDetail().getInstanceType())
					.withEbsOptimized(request.getInstanceDetail().getEbsOptimized())
					.withSecurityGroupIds(request.getInstanceDetail().getSecurityGroupIds())
					.withInstanceInitiatedShutdownBehavior(
							request.getInstanceDetail().getInstanceInitiatedShutdownBehavior())
					.withImageId(request.getImageId())
					.withMonitoring(request.getInstanceDetail().getMonitoring())
					.withKeyName(request.getInstanceDetail().getKeyName())
					.withPlacement(new Placement().withAvailabilityZone(request.getAvailabilityZone()))
					.withDisableApiTermination(
							request.getInstanceDetail().getDisableApiTermination())
					.withSubnetId(request.getSubnetId())
					.withMinCount(1).withMaxCount(1);

			// With a root device given, its delete-on-termination, IOPS, size and type are mapped
			// to /dev/sda1. Without one, only delete-on-termination true is set for /dev/sda1, so
			// the root volume goes away with the instance.
			if (request.getInstanceDetail().getRootBlockDevice() != null) {
				awsRequest.withBlockDeviceMappings( // デバイス名 /dev/sda1
						new BlockDeviceMapping()
								.withEbs(new EbsBlockDevice().withDeleteOnTermination(
												request.getInstanceDetail().getRootBlockDevice().getDeleteOnTermination())
										.withIops(request.getInstanceDetail().getRootBlockDevice().getIops())
										.withVolumeSize(request.getInstanceDetail().getRootBlockDevice().getVolumeSize())
										.withVolumeType(request.getInstanceDetail().getRootBlockDevice().getVolumeType()))
								.withDeviceName("/dev/sda1"));
			} else {
				awsRequest.withBlockDeviceMappings(
						new BlockDeviceMapping().withEbs(new EbsBlockDevice().withDeleteOnTermination(true))
								.withDeviceName("/dev/sda1"));
			}
			// The request defaults the type to T1Micro when none is given and asks for exactly one
			// instance (min = max = 1), which is why only element 0 of the reservation is read.
			RunInstancesResult result = ec2.runInstances(awsRequest);
			Reservation reservation = result.getReservation();
			assert reservation.getInstances().size() == 1;
			// From this assignment on, the finally block has an instance to terminate if a later
			// step fails.
			instance = reservation.getInstances().get(0);

			//名称登録
			List<Tag> tags = new ArrayList<Tag>();
			// The Name tag comes first, then at most nine user tags, so no more than ten tags are
			// sent. For example, twelve user tags become Name plus the first nine. getTags() must
			// not be null here; a null list throws and triggers termination.
			tags.add(new Tag("Name", request.getNodeDetail().getFacilityName()));
			for (int i=0;i<Math.min(request.getInstanceDetail().getTags().size(), 9);i++) {
				tags.add(new Tag(request.getInstanceDetail().getTags().get(i).getName(), request.getInstanceDetail().getTags().get(i).getValue()));
			}
			AWSUtil.addTags(ec2, instance.getInstanceId(), tags);

			//インスタンスの登録
			CloudInstanceLocal local = createCloudInstanceLocal(
					instance, request.getRegion(), request.getNodeDetail().getFacilityName(), request.getTemplateId());

			//ノードプロフィール登録
			CloudInstance cloudInstance = createCloudInstance(request.getNodeDetail(), local, instance);

			//状態監視開始
			InstanceMonitorService.getSingleton().startMonitor(instance.getInstanceId(), cloudInstance.getFacilityId(),
					request.getRegion(), getCloudUser(),
					true, InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);

			// Set only after monitoring has started, so a failure in any earlier step leaves it
			// false and triggers the rollback below.
			success = true;
			getLogger().debug("exit internalCreateInstance");
			return cloudInstance;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		} finally {
			// Waits one second before terminating. A failing termination is only logged, so the
			// original fault is still the one that propagates. If the sleep is interrupted,
			// termination is not attempted.
			if (!success && instance != null) {
				try {
					Thread.sleep(1000);
					TerminateInstancesRequest terminateInstancesRequest =
							new TerminateInstancesRequest() .withInstanceIds(instance.getInstanceId());
					ec2.terminateInstances(terminateInstancesRequest);
				} catch (InterruptedException e) {
					//ignore;
				} catch (Exception e) {
					// 失敗した時のみログを出力して無視
					Logger logger = Logger.getLogger(getClass());
					logger.warn(e.getMessage(), e);
				}
			}
			// Runs on success and failure alike, matching the enter above.
			getCriticalPoint(request.getRegion()).leave();
		}
	}

	/**
	 * Links a row to a repository node. In replace mode, every row holding the requested facility
	 * id is first detached, then the existing node is rewritten for this instance. If that node
	 * does not exist, or replace mode is off, a new node is created instead. The node's facility
	 * id is always the one in NodeDetail.
	 */
	private CloudInstance createCloudInstance(NodeDetail nodeDetail, CloudInstanceLocal local,
			Instance instance) throws CloudManagerFault {
		NodeInfo nodeInfo = null;
		boolean success = false;

		try {
			if (Boolean.TRUE.equals(nodeDetail.getReplaceNode())) {
				try {
					CloudInstanceLocalHome home = CloudInstanceUtil.getLocalHome();
					Filter filter = new Filter("facilityId", nodeDetail.getFacilityId());
					Collection<CloudInstanceLocal> cloudInstanceLocals = home.findByFilter(new Filter[]{filter});
					// Iterates over a copy of the finder result, so changing each row in
					// unrelateNode cannot disturb the collection being walked.
					for (Iterator<CloudInstanceLocal> cin = new ArrayList<CloudInstanceLocal>(cloudInstanceLocals).iterator(); cin.hasNext(); ) {
						CloudInstanceLocal cloudInstanceLocal = cin.next();
						unrelateNode(cloudInstanceLocal);
					}

					nodeInfo = getRepositoryControllerLocal().getNode(nodeDetail.getFacilityId());
					HinemosUtil.resetNodeInfo(nodeInfo, nodeDetail.getFacilityName(), nodeDetail.getNodeName(),
							nodeDetail.getDescription(), getCloudType().getId(), local.getRegion(), instance.getInstanceId(),
							instance.getPlacement().getAvailabilityZone(), instance.getPlatform());
					String ipAddress;
					if ("public".equals(ipType)) {
						ipAddress = instance.getPublicIpAddress();
					} else {
						ipAddress = instance.getPrivateIpAddress();
					}
					if (ipAddress != null) {
						nodeInfo.setIpAddressV4(ipAddress);
					} else {
						nodeInfo.setIpAddressV4("123.123.123.123");
					}
					getRepositoryControllerLocal().modifyNode(nodeInfo);
				} catch (FacilityNotFound e) {
					//ignore not-found
				}
			}
			// Still null when replace mode is off, or when replace mode hit FacilityNotFound and
			// skipped the rewrite.
			if (nodeInfo == null) {
				NodeInfo tempNodeInfo = HinemosUtil.createNodeInfo(
						nodeDetail.getFacilityId(), nodeDetail.getFacilityName(), nodeDetail.getNodeName(),
						nodeDetail.getDescription(), getCloudType().getId(),
						local.getRegion(), instance.getInstanceId(), instance.getPlacement().getAvailabilityZone(),
						instance.getPlatform());
				String ipAddress;
				// Uses the same address choice as replace mode: public or private by ipType, and
				// the fixed value when EC2 reports none.
				if ("public".equals(ipType)) {
					ipAddress = instance.getPublicIpAddress();
				} else {
					ipAddress = instance.getPrivateIpAddress();
				}
				if (ipAddress != null) {
					tempNodeInfo.setIpAddressV4(ipAddress);
				} else {
					tempNodeInfo.setIpAddressV4("123.123.123.123");
				}
				getRepositoryControllerLocal().addNode(tempNodeInfo);
				nodeInfo = tempNodeInfo;
			}
			// Marking the row registered with a facility id is what makes later syncs skip
			// addNodeRelation for it.
			local.setFacilityId(nodeDetail.getFacilityId());
			local.setRegistStatus(InstanceRegistStateType.registered.number());
			HinemosUtil.attachScope(getRepositoryControllerLocal(),
					local.getRegion(), instance.getPlacement().getAvailabilityZone(), nodeDetail.getFacilityId());

			// Each EBS volume attached at launch is synced through a storage operator with all
			// three flags on, so the volumes are recorded together with the instance.
			StorageOperator operator = StorageOperator.createStorageOperator(getCloudUser(), true, true, true);
			for (InstanceBlockDeviceMapping ibd: instance.getBlockDeviceMappings()) {//ebsを登録する
				operator.update(local.getRegion(), ibd.getEbs().getVolumeId());
			}

			if (relation) {
				relateExistedScope(local.getFacilityId(), instance);
			}
			success = true;
			return new CloudInstance(local.getDetail(), instance, nodeInfo.getFacilityName());
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		} finally {
			// Deletes the node only if this call created it. In replace mode the node existed
			// beforehand, so it is left as is. Deletion errors are logged at debug level and do
			// not hide the original fault.
			if (!success && nodeInfo != null && !Boolean.TRUE.equals(nodeDetail.getReplaceNode())) {
				try {
					getRepositoryControllerLocal().deleteNode(nodeInfo.getFacilityId());
				} catch (Exception e) {
					// 失敗した時のみログを出力して無視
					Logger logger = Logger.getLogger(getClass());
					logger.debug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Rebuilds an instance from a backup record found by image id, account id and region. Node
	 * fields and the key name come from the backup, and any non-null value in the request
	 * overrides its node or instance counterpart. Region, zone and image always come from the
	 * backup, and the subnet always comes from the request. A missing backup raises a
	 * CloudManagerFault before anything is launched.
	 */
	public CloudInstance restoreInstance(RestoreInstanceRequest request) throws CloudManagerFault {
		CloudInstanceBackupLocal backup = null;
		try {
			backup = CloudInstanceBackupUtil.getLocalHome().
					findByPrimaryKey(new CloudInstanceBackupPK(request.getImageId(), AWSUtil.getAccountIdFromIAM(getCloudUser().getCloudResourceId()), request.getRegion()));
		} catch (Exception e) {
			throw new CloudManagerFault (e);
		}

		InternalCreateInstanceRequest createRequest = new InternalCreateInstanceRequest();

		//バックアップ情報
		createRequest.getNodeDetail().setFacilityId(backup.getFacilityId());
		createRequest.getNodeDetail().setFacilityName(backup.getFacilityName());
		createRequest.getNodeDetail().setDescription(backup.getDescription());
		createRequest.getNodeDetail().setNodeName(backup.getNodeName());
		// Defaults to replacing, so the restored instance takes over the backed-up facility
		// instead of creating a new node, unless the request explicitly sets replaceNode.
		createRequest.getNodeDetail().setReplaceNode(true);

		//ユーザ指定値
		if (request.getNodeDetail() != null) {
			if (request.getNodeDetail().getFacilityId() != null) {
				createRequest.getNodeDetail().setFacilityId(request.getNodeDetail().getFacilityId());
			}
			if (request.getNodeDetail().getFacilityName() != null) {
				createRequest.getNodeDetail().setFacilityName(request.getNodeDetail().getFacilityName());
			}
			if (request.getNodeDetail().getDescription() != null) {
				createRequest.getNodeDetail().setDescription(request.getNodeDetail().getDescription());
			}
			if (request.getNodeDetail().getNodeName() != null) {
				createRequest.getNodeDetail().setNodeName(request.getNodeDetail().getNodeName());
			}
			//置き換えは利用者の意思のみ
			if (request.getNodeDetail().getReplaceNode() != null) {
				createRequest.getNodeDetail().setReplaceNode(request.getNodeDetail().getReplaceNode());
			}
		}

		//キーペア
		createRequest.getInstanceDetail().setKeyName(backup.getKeyName());

		//その他ユーザ入力値
		if (request.getInstanceDetail() != null) {
			if (request.getInstanceDetail().getSecurityGroupIds() != null) {
				createRequest.getInstanceDetail().setSecurityGroupIds(request.getInstanceDetail().getSecurityGroupIds());
			}
			if (request.getInstanceDetail().getInstanceType() != null) {
				createRequest.getInstanceDetail().setInstanceType(request.getInstanceDetail().getInstanceType());
			}
			if (request.getInstanceDetail().getTags() != null) {
				createRequest.getInstanceDetail().setTags(request.getInstanceDetail().getTags());
			}
			if (request.getInstanceDetail().getMonitoring() != null) {
				createRequest.getInstanceDetail().setMonitoring(request.getInstanceDetail().getMonitoring());
			}
			if (request.getInstanceDetail().getDisableApiTermination() != null) {
				createRequest.getInstanceDetail().setDisableApiTermination(request.getInstanceDetail().getDisableApiTermination());
			}
			if (request.getInstanceDetail().getDisableApiTermination() != null) {
				createRequest.getInstanceDetail().setDisableApiTermination(request.getInstanceDetail().getDisableApiTermination());
			}
			if (request.getInstanceDetail().getInstanceInitiatedShutdownBehavior() != null) {
				createRequest.getInstanceDetail().setInstanceInitiatedShutdownBehavior(request.getInstanceDetail().getInstanceInitiatedShutdownBehavior());
			}
			if (request.getInstanceDetail().getEbsOptimized() != null) {
				createRequest.getInstanceDetail().setEbsOptimized(request.getInstanceDetail().getEbsOptimized());
			}
			if (request.getInstanceDetail().getRootBlockDevice() != null) {
				createRequest.getInstanceDetail().setRootBlockDevice(request.getInstanceDetail().getRootBlockDevice());
			}
		}

		//リージョン
		createRequest.setRegion(backup.getRegion());
		// The zone is taken from the backup along with the region, so the instance is placed where
		// the backup says, whatever zone the request carries.
		createRequest.setAvailabilityZone(backup.getAvailabilityZone());
		//Image
		createRequest.setImageId(backup.getImageId());
		//サブネットID
		createRequest.setSubnetId(request.getSubnetId());

		// Once the instance exists, the agent is registered for its facility when one was linked,
		// the same as in createInstance.
		CloudInstance instance = internalCreateInstance(createRequest);
		if(instance.getFacilityId() != null) {
			TemplateJobOperator.registAgent(instance.getFacilityId());
		}
		return instance;
	}

	/**
	 * With a row present, the instance is terminated if the row is registered or unregistered,
	 * then the row is removed and node deletion runs on a separate thread. A row already marked
	 * deleted is refused with a fault and left in place. Without a row, the instance is terminated
	 * directly and any EC2 error is wrapped.
	 */
	public void removeInstance(String regionName, String instanceId) throws CloudManagerFault {
		getLogger().debug("removeInstance");
		CloudInstanceLocal cloudInstance = null;
		try {
			// DBから削除
			try {
				// 削除前にDB情報を取得
				cloudInstance = getCloudInstanceLocalHome().findByPrimaryKey(
						new CloudInstancePK(instanceId, getAccountId(), regionName));
			} catch (FinderException e) {
				getLogger().debug("Not exist instance(" + instanceId + ").");
			}
			// インスタンス削除
			if (cloudInstance != null) {
				// Deleted rows are refused before the switch, so this method never removes them;
				// unregistNode is the path that removes them.
				if (cloudInstance.getRegistStatus() == InstanceRegistStateType.deleted.number()) {
					throw new CloudManagerFault("インスタンスが削除済みのため、ノード解除で削除してください。");
				}
				switch (InstanceRegistStateType.byNumber(cloudInstance.getRegistStatus())) {
				case unregistered:
				case registered:
					// 登録済 or 未登録 のインスタンスは削除する
					try {
						AmazonEC2 ec2 = getAmazonEC2(regionName);
						TerminateInstancesRequest terminateInstancesRequest =
								new TerminateInstancesRequest()
							.withInstanceIds(instanceId);
						ec2.terminateInstances(terminateInstancesRequest);
					} catch (AmazonServiceException e) {
						// Termination errors with these two codes are logged and ignored, so the
						// row and node are still cleaned up; any other EC2 error aborts before the
						// row is removed.
						if ("InvalidInstanceID.NotFound".equals(e.getErrorCode())
								|| "OperationNotPermitted".equals(e.getErrorCode())) {
							getLogger().warn(e.getMessage(), e);
							//ignore return data
						} else {
							throw e;
						}
					}

					break;
				case deleted:
					//ignore. 既に削除済み.
					break;
				default:
					getLogger().warn("DB is corrupted");
					break;
				}
					// ノードの削除完了を待たない
					final String facilityId = cloudInstance.getFacilityId();
					// The facility id is read before the row is removed, because the removed
					// entity can no longer be read for it.
					getCloudInstanceLocalHome().remove(cloudInstance.getPrimaryKey());//burn after reading.
					if (facilityId != null) {
						// Node deletion is not awaited, so its outcome never reaches the caller. A
						// UsedFacility refusal is logged as a warning and any other failure as an
						// error.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									getRepositoryControllerLocal().deleteNode(facilityId);
								} catch (UsedFacility e) {
									getLogger().warn(e.getMessage(), e);
								} catch (Exception e) {
									getLogger().error(e.getMessage(), e);
								}
							}
						});
						t.start();
					}
			} else {
				// インスタンス削除
				AmazonEC2 ec2 = getAmazonEC2(regionName);
				TerminateInstancesRequest terminateInstancesRequest =
						new TerminateInstancesRequest()
					.withInstanceIds(instanceId);
				ec2.terminateInstances(terminateInstancesRequest);
			}
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Returns the first starting-instance entry mapped to InstanceStateKind by label. Monitoring
	 * restarts only when a row with a facility id exists; a missing row is logged at debug level
	 * and does not fail the call.
	 */
	public InstanceStateChange startInstance(String regionName, String instanceId) throws CloudManagerFault {
		try {
			AmazonEC2 ec2 = getAmazonEC2(regionName);

			StartInstancesRequest request = new StartInstancesRequest()
							.withInstanceIds(instanceId);
			StartInstancesResult result = ec2.startInstances(request);

			com.amazonaws.services.ec2.model.InstanceStateChange awsChange = result.getStartingInstances().get(0);

			InstanceStateChange change = new InstanceStateChange();
			change.setRegion(regionName);
			change.setInstanceId(instanceId);
			change.setCurrentState(InstanceStateKind.byLabel(awsChange.getCurrentState().getName()));
			change.setPreviousState(InstanceStateKind.byLabel(awsChange.getPreviousState().getName()));

			//状態監視開始
			try {
				CloudInstanceLocal cloudInstance = getCloudInstanceLocalHome().findByPrimaryKey(
						new CloudInstancePK(instanceId, getAccountId(), regionName));
			if (cloudInstance.getFacilityId() != null) {
				InstanceMonitorService.getSingleton().startMonitor(instanceId, cloudInstance.getFacilityId(),
						regionName, getCloudUser(),
						false, InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);
				}
			} catch (FinderException e) {
				getLogger().debug("Not exist instance(" + instanceId + ").");
			}

			return change;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Uses the same steps as startInstance, with stop in place of start: the first
	 * stopping-instance entry is mapped by label, and monitoring restarts only for a row that has
	 * a facility id.
	 */
	public InstanceStateChange stopInstance(String regionName, String instanceId) throws CloudManagerFault {
		try {
			AmazonEC2 ec2 = getAmazonEC2(regionName);
			StopInstancesRequest request = new StopInstancesRequest()
						.withInstanceIds(instanceId);
			StopInstancesResult result = ec2.stopInstances(request);

			com.amazonaws.services.ec2.model.InstanceStateChange awsChange = result.getStoppingInstances().get(0);

			InstanceStateChange change = new InstanceStateChange();
			change.setRegion(regionName);
			change.setInstanceId(instanceId);
			change.setCurrentState(InstanceStateKind.byLabel(awsChange.getCurrentState().getName()));
			change.setPreviousState(InstanceStateKind.byLabel(awsChange.getPreviousState().getName()));

			try {
				CloudInstanceLocal cloudInstance = getCloudInstanceLocalHome().findByPrimaryKey(
						new CloudInstancePK(instanceId, getAccountId(), regionName));
				if (cloudInstance.getFacilityId() != null) {
				InstanceMonitorService.getSingleton().startMonitor(instanceId, cloudInstance.getFacilityId(),
					regionName, getCloudUser(),
					false, InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);
				}
			} catch (FinderException e) {
					getLogger().debug("Not exist instance(" + instanceId + ").");
				}
			return change;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Reads the row and the EC2 instance, then leaves all decisions to internalUpdate. A missing
	 * row is allowed and stays null. The EC2 client is fetched outside the try, so its fault
	 * propagates unchanged.
	 */
	public UpdateResult update(String regionName, String instanceId) throws CloudManagerFault {
		getLogger().debug("enter update()");
		AmazonEC2 ec2 = getAmazonEC2(regionName);
		try {
			CloudInstanceLocal cloudInstanceLocal = null;
			Instance instance = null;
			try {
				cloudInstanceLocal = getCloudInstanceLocalHome().findByPrimaryKey(
						new CloudInstancePK(instanceId, getAccountId(), regionName));
			} catch (FinderException e) {
			}

			// Rows already marked deleted are not looked up in EC2 again; they reach
			// internalUpdate with a null instance.
			if (cloudInstanceLocal == null || (cloudInstanceLocal != null && cloudInstanceLocal.getRegistStatus() != InstanceRegistStateType.deleted.number())) {
				try {
					DescribeInstancesRequest request = new DescribeInstancesRequest()
														.withInstanceIds(instanceId);
					DescribeInstancesResult result = ec2.describeInstances(request);
					// A single-id describe either returns that instance or fails with
					// InvalidInstanceID.NotFound, which is ignored here and leaves the instance
					// null.
					instance = result.getReservations().get(0).getInstances().get(0);
				} catch (AmazonServiceException e) {
					if (AWSErrorCode.InvalidInstanceID_NotFound.match(e.getErrorCode())) {
						//ignore return data
					} else {
						throw new CloudManagerFault(e);
					}
				}

				// Shutting-down or terminated instances are handled as absent, so internalUpdate
				// treats their rows as gone.
				if (instance != null
						&& ("shutting-down".equals(instance.getState().getName()) || "terminated".equals(instance.getState().getName()))) {
					instance = null;
				}
			}

			UpdateResult result = internalUpdate(regionName, cloudInstanceLocal, instance, getCriticalPoint(regionName).isEntering());
			getLogger().debug("exit update()");
			return result;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	/**
	 * Applies one sync step. Example: a row with facility F has no live instance, and update and
	 * regist are true. The row is marked deleted, deletion of F starts, and the facility is
	 * cleared, so the row is removed and (null, null) is returned. With regist false, the row
	 * keeps F, survives, and is returned. With neither an instance nor a row, both fields are
	 * null.
	 */
	protected UpdateResult internalUpdate(String regionName, CloudInstanceLocal cloudInstanceLocal, Instance instance, boolean entering) throws CloudManagerFault {
		try {
			if (instance != null) {
				if (cloudInstanceLocal == null) {
					//DBには情報なし
					if (update && !entering) {
						try {
							cloudInstanceLocal = createCloudInstanceLocal(instance, regionName, null, null);
						} catch (CloudManagerFault e) {
							// createCloudInstanceLocal wraps the insert error, so a concurrent
							// insert of the same key shows up as a DuplicateKeyException cause;
							// the instance is then returned without a row.
							if (e.getCause() instanceof DuplicateKeyException) {
								//受信時点では存在せず、新規追加時に存在したケース
								//cloudInstanceLocalが存在しないので返却
								return new UpdateResult(instance, null);
							} else {
								throw e;
							}
						}
						if (regist) {
							// addNodeRelation fills the facility id only if the node was added.
							// After a FacilityDuplicate it returns with the facility still null,
							// which is why registAgent is guarded below.
							addNodeRelation(regionName, cloudInstanceLocal, instance);//cloudInstanceLocalにfacilityIdが入る
							if(relation) {
								relateExistedScope(cloudInstanceLocal.getFacilityId(), instance);
							}
							if(cloudInstanceLocal.getFacilityId() != null) {
								TemplateJobOperator.registAgent(cloudInstanceLocal.getFacilityId());
							}
						}
					}
				} else {
					// For a known row, the name and node IP are refreshed first; a node is created
					// only when the row has no facility yet and regist is on.
					if (update) {
						updateCloudInstanceLocal(cloudInstanceLocal, instance);
						if (cloudInstanceLocal.getFacilityId() == null && regist) {
							addNodeRelation(regionName, cloudInstanceLocal, instance);//cloudInstanceLocalにfacilityIdが入る
							if(relation) {
								relateExistedScope(cloudInstanceLocal.getFacilityId(), instance);
							}
							if(cloudInstanceLocal.getFacilityId() != null) {
								TemplateJobOperator.registAgent(cloudInstanceLocal.getFacilityId());
							}
						}
					}
				}
			}
			//処理対象のinstanceがAWSに存在しない場合 または 処理対象のinstance状態がterminatedの場合
			else if (cloudInstanceLocal != null) {				
				if(update) {
					if(cloudInstanceLocal.getRegistStatus() != InstanceRegistStateType.deleted.number()) {
						cloudInstanceLocal.setRegistStatus(InstanceRegistStateType.deleted.number());
					}
					if(regist) {
						removeNodeRelation(cloudInstanceLocal);//removeNodeRelationの中でunrelateNodeしている.
					}
				}
				
				// A row with no facility is removed, since nothing refers to it any more. A row
				// still linked to a node is kept with deleted status.
				if (cloudInstanceLocal.getFacilityId() == null) {
					deleteInstance(cloudInstanceLocal);
					cloudInstanceLocal = null;
				}
			}
			return new UpdateResult(instance, cloudInstanceLocal);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Finds the first tag with the scope-assignment key, splits its value on commas and assigns
	 * the node to each listed scope. For the value "A,B", assignNodeScope runs for "A" and then
	 * "B". Parts are not trimmed, so "A, B" yields " B". Errors for a single scope, or for getting
	 * the controller, are logged and never thrown.
	 */
	protected void relateExistedScope(String facilityId, Instance instance) {
			//インスタンスに付与されているスコープにファシリティIDをアサインする。
			String scopesString = null;
			for (Tag t: instance.getTags()) {
				if (t.getKey().equals("hinemosAssignScopeId")) {
					scopesString = t.getValue();
					break;
				}
			}
			
			if(scopesString != null) {
				String scopes[] = scopesString.split(",");
				try {
					RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
					RepositoryControllerLocal repositoryController = repositoryHome.create();
					for(String scope : scopes) {
						try {
							//自動作成の場合
							if(ActionMode.isAutoDetection()) {
								logger.info("Assign Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudId() 
										+ ", ParentFacilityID=" + scope + ", AssginFacilityID=" + facilityId);
							}
							
							repositoryController.assignNodeScope(scope, new String[]{facilityId});
						} catch (Exception e) {
							Logger logger = Logger.getLogger(InstanceOperator.class);
							logger.error(e.getMessage(), e);
						}
					}
				} catch (Exception e) {
					Logger logger = Logger.getLogger(InstanceOperator.class);
					logger.error(e.getMessage(), e);
				} 

			}
	}
	/**
	 * Builds a row that starts unregistered, carrying the account, cloud id, zone and template id.
	 * The name comes from the argument, or from the instance's Name tag when the argument is null;
	 * with neither, it stays unset. The counter is raised during the insert too, so it is also
	 * non-zero while a sync inserts its own rows.
	 */
	private CloudInstanceLocal createCloudInstanceLocal(Instance instance, String regionName, String instanceName, String templateId) throws CloudManagerFault {
		try {
			getCriticalPoint(regionName).enter();

			CloudInstanceData detail = new CloudInstanceData();
			detail.setInstanceId(instance.getInstanceId());
			detail.setRegion(regionName);
			detail.setAvailabilityZone(instance.getPlacement().getAvailabilityZone());
			detail.setCloudId(getCloudType().getId());
			detail.setCloudUserId(getCloudUser().getCloudUserId());
			detail.setRegistStatus(InstanceRegistStateType.unregistered.number());
			detail.setCloudAccountId(getAccountId());
			detail.setTemplateId(templateId);
			if(instanceName == null) {
				for (Tag t: instance.getTags()) {
					if (t.getKey().equals("Name")) {
						detail.setInstanceName(t.getValue());
						break;
					}
				}				
			}
			else {
				detail.setInstanceName(instanceName);
			}

			// Inserting an existing key fails with DuplicateKeyException, which the catch below
			// wraps as the cause of a CloudManagerFault.
			return getCloudInstanceLocalHome().create(detail);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		} finally {
			getCriticalPoint(regionName).leave();
		}
	}

	private void updateCloudInstanceLocal(CloudInstanceLocal instanceLocal, Instance instance) throws CloudManagerFault {
		try {

			String instanceName = null;
			for (Tag t: instance.getTags()) {
				if (t.getKey().equals("Name")) {
					instanceName = t.getValue();
					break;
				}
			}

			//名前が変わっていたら変更
			if (instanceName != null) {
				if (!instanceName.equals(instanceLocal.getInstanceName())) {
					instanceLocal.setInstanceName(instanceName);
				}
			} else {
				if (instanceLocal.getInstanceName() != null) {
					instanceLocal.setInstanceName(null);
				}
			}

			if (instanceLocal.getFacilityId() != null) {
				RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
				RepositoryControllerLocal repositoryLocal = repositoryHome.create();

				//IPに変更があれば変更
				NodeInfo node =  repositoryLocal.getNode(instanceLocal.getFacilityId());
				String ipAddress = null;
				if ("public".equals(ipType)) {
					ipAddress = instance.getPublicIpAddress();
				} else {
					ipAddress = instance.getPrivateIpAddress();
				}
				if (node.getIpAddressV4() != null
						&& (ipAddress != null || "123.123.123.123".equals(node.getIpAddressV4()))
						&& (ipAddress == null || node.getIpAddressV4().equals(ipAddress))) {
					return; //変更不要
				}
				if (ipAddress != null) {
					node.setIpAddressV4(ipAddress);
				} else {
					node.setIpAddressV4("123.123.123.123");
				}
				repositoryLocal.modifyNode(node);
			}
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Removes the row by primary key and wraps any failure, including a row that no longer exists.
	 */
	private void deleteInstance(CloudInstanceLocal cloudInstance) throws CloudManagerFault {
		try {
			getCloudInstanceLocalHome().remove(cloudInstance.getPrimaryKey());
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Describes every instance in the region and loads this account's rows for it, then pairs them
	 * by instance id. Shutting-down and terminated instances are dropped. Example: EC2 has i-1
	 * running, i-2 terminated and i-3 running, and the rows are i-1, i-2 and i-4. Then both holds
	 * i-1, i-3 becomes a new-instance candidate, and i-2 and i-4 become row-only candidates.
	 */
	public UpdateAllResult updateAll(String regionName) throws CloudManagerFault {
		getLogger().debug("enter updateAll()");
		try {
			AmazonEC2 ec2 = getAmazonEC2(regionName);
			DescribeInstancesResult result = ec2.describeInstances();
			List<Instance> awsInstances = new ArrayList<Instance>();
			for (Reservation r : result.getReservations()) {
				awsInstances.addAll(r.getInstances());
			}

			CloudInstanceLocalHome home = CloudInstanceUtil.getLocalHome();
			Filter filter = new Filter("region", regionName);
			Filter filter2 = new Filter("cloudAccountId", getAccountId());
			Collection<CloudInstanceLocal> cloudInstanceLocals = home.findByFilter(new Filter[]{filter, filter2});
			List<CloudInstanceLocal> cloudInstanceLocalList = new ArrayList<CloudInstanceLocal>(cloudInstanceLocals);
			Iterator<Instance> iIter = awsInstances.iterator();

			// AWS と DB の両方に存在する Instance を対応付ける
			List<InstanceMapping> instanceMappings = new ArrayList<InstanceMapping>();
			// Each match removes the instance and the row from their working lists, so after this
			// loop awsInstances holds only unmatched live instances and cloudInstanceLocalList
			// holds only unmatched rows.
			while(iIter.hasNext()) {
				Instance i = iIter.next();

				if ("shutting-down".equals(i.getState().getName())
						|| "terminated".equals(i.getState().getName())) {
					iIter.remove();//無視
				} else {
					Iterator<CloudInstanceLocal> ciIter = cloudInstanceLocalList.iterator();
					while(ciIter.hasNext()) {
						CloudInstanceLocal ci = ciIter.next();
						if (i.getInstanceId().equals(ci.getInstanceId())) {
							instanceMappings.add(new InstanceMapping(i, ci));
							iIter.remove();
							ciIter.remove();
							break;
						}
					}
				}
			}


			List<InstanceMapping> both = new ArrayList<InstanceMapping>();
			List<InstanceMapping> onlyAws = new ArrayList<InstanceMapping>();
			List<CloudInstanceLocal> onlyCloud = new ArrayList<CloudInstanceLocal>();
			// Read once, so every instance in this pass sees the same decision about inserting
			// rows.
			boolean entering = getCriticalPoint(regionName).isEntering();

			//DBに存在し、AWS/Cloud両方に存在するもの
			for(InstanceMapping storageMapping : instanceMappings) {
				// The returned result is not needed: internalUpdate changes the row object held by
				// the mapping in place, and both lists every matched pair whatever happened.
				internalUpdate(regionName, storageMapping.cloudInstance, storageMapping.awsInstance, entering);
			}
			both.addAll(instanceMappings);

			//DBに存在せず、AWSのみに存在するもの
			for(Instance i: awsInstances) {
				// Only instances that now have a row are reported. With update off, or while a
				// creation is running, the instance gets no row and is left out.
				UpdateResult ur = internalUpdate(regionName, null, i, entering);
				if (ur.cloudInstance != null) {
					onlyAws.add(new InstanceMapping(ur.awsInstance, ur.cloudInstance));
					getLogger().debug("AWS : instanceId=" + i.getInstanceId());
				}
			}

			//DBにのみ存在するもの(AWSに存在せず)
			for(CloudInstanceLocal cs: cloudInstanceLocalList) {
				// Rows removed by internalUpdate come back null and are left out of onlyCloud.
				UpdateResult ur = internalUpdate(regionName, cs, null, entering);
				if (ur.cloudInstance != null) {
					onlyCloud.add(ur.cloudInstance);
				}
			}

			getLogger().debug("exit updateAll()");
			return new UpdateAllResult(regionName, both, onlyAws, onlyCloud);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Creates a node whose facility id is the instance id. The name is the Name tag, or the
	 * instance id when that is missing or empty; the node name is the DNS name chosen by ipType,
	 * or that name when DNS is empty. Example: no tag and no DNS name gives all three as the
	 * instance id. On FacilityDuplicate it returns and leaves the row untouched.
	 */
	private void addNodeRelation(String regionName,
			CloudInstanceLocal cloudInstanceLocal, Instance instance) throws CloudManagerFault {
		boolean success = false;
		NodeInfo nodeInfo = null;
		try {
			String instanceName = null;
			for (Tag t: instance.getTags()) {
				if (t.getKey().equals("Name")) {
					instanceName = t.getValue();
					break;
				}
			}

			//名前が無い場合はインスタンスIDを使用
			if (instanceName == null || instanceName.length() == 0) {
				instanceName = instance.getInstanceId();
			}

			String nodeName = null;
			if ("public".equals(ipType)) {
				nodeName = instance.getPublicDnsName();
			} else {
				nodeName  = instance.getPrivateDnsName();
			}
			//DNS名が無い場合はインスタンス名を使用
			if (nodeName == null || nodeName.length() == 0) {
				nodeName = instanceName;
			}
			
			String cloudId = getCloudType().getId();
			NodeInfo tempNodeInfo = HinemosUtil.createNodeInfo(instance.getInstanceId(), 
					instanceName, nodeName, "Hinemos Auto Regist", cloudId, 
					regionName, instance.getInstanceId(), instance.getPlacement().getAvailabilityZone(), instance.getPlatform());
			String ipAddress = null;
			if ("public".equals(ipType)) {
				ipAddress = instance.getPublicIpAddress();
			} else {
				ipAddress = instance.getPrivateIpAddress();
			}
			if (ipAddress != null) {
				tempNodeInfo.setIpAddressV4(ipAddress);
			} else {
				tempNodeInfo.setIpAddressV4("123.123.123.123");
			}

			RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
			RepositoryControllerLocal repositoryLocal = repositoryHome.create();
			
			// ログ出力
			if (ActionMode.isAutoDetection()) {
				Logger logger = Logger.getLogger(this.getClass());
				logger.info("Add Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudUserId() + ", FacilityID=" + tempNodeInfo.getFacilityId() + ", InstanceId=" + instance.getInstanceId());
			}
			
			// A duplicate facility ends the method quietly, leaving the row unlinked; the caller
			// sees no fault.
			try {
				repositoryLocal.addNode(tempNodeInfo);
			} catch (FacilityDuplicate e) {
				// ファシリティ重複時はログ出力して処理を終える
				this.logger.warn(e.getMessage());
				return;
			}
			// nodeInfo is set only after addNode succeeds, so the catch block deletes only a node
			// this call added.
			nodeInfo = tempNodeInfo;
			HinemosUtil.attachScope(getRepositoryControllerLocal(),
					regionName, instance.getPlacement().getAvailabilityZone(), instance.getInstanceId());

			// The row is linked and marked registered only after the node exists and is attached
			// to its scope.
			cloudInstanceLocal.setFacilityId(instance.getInstanceId());
			cloudInstanceLocal.setRegistStatus(InstanceRegistStateType.registered.number());

			StorageOperator operator = StorageOperator.createStorageOperator(getCloudUser(), true, true, true);
			for (InstanceBlockDeviceMapping ibd: instance.getBlockDeviceMappings()) {//ebsを登録する
				operator.update(regionName, ibd.getEbs().getVolumeId());
			}
		} catch (Exception e) {
			// Any failure after the node was added deletes it again, so no orphan node is left
			// behind; errors from that deletion are logged, and the original error is thrown
			// wrapped.
			if (!success && nodeInfo != null) {
				try {
					getRepositoryControllerLocal().deleteNode(nodeInfo.getFacilityId());
				} catch (Exception e1) {
					// 失敗した時のみログを出力して無視
					Logger logger = Logger.getLogger(getClass());
					logger.warn(e1.getMessage(), e1);
				}
			}
			throw new CloudManagerFault(e);
		}
		success = true;
	}

	/**
	 * Returns at once for a row with no facility. Otherwise it starts node deletion on a separate
	 * thread and immediately detaches the row without waiting, so the row is unlinked even if the
	 * deletion later fails.
	 */
	private void removeNodeRelation(CloudInstanceLocal cloudInstanceLocal) throws CloudManagerFault {
		if(cloudInstanceLocal.getFacilityId() == null) return;
		
		// The values are copied into finals before the row is cleared, because the thread may run
		// after unrelateNode has nulled the facility id.
		final String facilityId = cloudInstanceLocal.getFacilityId();
		final String instanceId = cloudInstanceLocal.getInstanceId();
		// The mode is read on the calling thread and captured for the background thread's log
		// line.
		final boolean autoRegist = ActionMode.isAutoDetection();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					// ログ出力
					if (autoRegist) {
						Logger.getLogger(this.getClass());
						InstanceOperator.this.logger.info("Delete Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudUserId() + ", FacilityID=" + facilityId + ", InstanceId=" + instanceId);
					}
					
					getRepositoryControllerLocal().deleteNode(facilityId);
				} catch (UsedFacility e) {
					getLogger().warn(e.getMessage(), e);
				} catch (Exception e) {
					getLogger().error(e.getMessage(), e);
				}
			}
		});
		t.start();
		unrelateNode(cloudInstanceLocal);
	}

	/**
	 * Called both when replacing a node and when an instance disappears. It overwrites any earlier
	 * status, including deleted, with unregistered.
	 */
	private void unrelateNode(CloudInstanceLocal cloudInstanceLocal) throws CloudManagerFault {
		cloudInstanceLocal.setFacilityId(null);
		cloudInstanceLocal.setRegistStatus(InstanceRegistStateType.unregistered.number());
	}

	/**
	 * Links an existing row to a node through createCloudInstance, using the live EC2 instance.
	 * The row must already exist; a missing row or instance is wrapped as a CloudManagerFault.
	 */
	public CloudInstance registNode(RegistNodeRequest request) throws CloudManagerFault, HinemosUnknown {
		try {

			AmazonEC2 ec2 = getAmazonEC2(request.getRegion());
			DescribeInstancesRequest awsRequest = new DescribeInstancesRequest().withInstanceIds(request.getInstanceId());
			Instance instance = ec2.describeInstances(awsRequest).getReservations().get(0).getInstances().get(0);
			CloudInstanceLocalHome home = CloudInstanceUtil.getLocalHome();
			CloudInstanceLocal local = home.findByPrimaryKey(
					new CloudInstancePK(request.getInstanceId(), getAccountId(), request.getRegion()));
			return createCloudInstance(request.getNodeDetail(), local, instance);

		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Removes the row and clears its node's information without deleting the node. A row not yet
	 * marked deleted is removed only if EC2 no longer knows the instance; otherwise the call
	 * fails. Errors other than CloudManagerFault, such as a missing row, surface as
	 * HinemosUnknown.
	 */
	public void unregistNode(String regionName, String instanceId)
			throws ValidationFault, HinemosUnknown, CloudManagerFault {
		try {
			CloudInstanceLocalHome home = CloudInstanceUtil.getLocalHome();
			CloudInstanceLocal instanceLocal = null;
			instanceLocal = home.findByPrimaryKey(
					new CloudInstancePK(instanceId, getAccountId(), regionName));

			if (instanceLocal.getRegistStatus() != InstanceRegistStateType.deleted.number()) {
				try {
					AmazonEC2 ec2 = getAmazonEC2(regionName);
					DescribeInstancesRequest request = new DescribeInstancesRequest()
														.withInstanceIds(instanceId);
					ec2.describeInstances(request);

					// Reached only when the describe succeeded, meaning EC2 still knows the id;
					// removal is refused with a message fault, which the outer catch rethrows
					// unchanged.
					throw new CloudManagerFault(Messages.getString("cloud.instance.message1"));
				} catch (AmazonServiceException e) {
					// InvalidInstanceID.NotFound confirms the instance is gone, so the row is
					// marked deleted and removal continues.
					if (AWSErrorCode.InvalidInstanceID_NotFound.match(e.getErrorCode())) {
						instanceLocal.setRegistStatus(InstanceRegistStateType.deleted.number());
					} else {
						throw new CloudManagerFault(e);
					}
				}
			}

			String facilityId = instanceLocal.getFacilityId();
			// The facility id was read first, because it is needed after the row is removed.
			home.remove(instanceLocal.getPrimaryKey());//burn after reading.

			//ノード情報をクリア
			if (facilityId != null) {
				RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
				RepositoryControllerLocal repositoryLocal = repositoryHome.create();

				NodeInfo nodeInfo = repositoryLocal.getNode(facilityId);
				HinemosUtil.clearNodeInfo(nodeInfo);
			}
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Lazily creates the controller and caches it per operator; a creation failure is wrapped and
	 * leaves the field null, so the next call tries again.
	 */
	private RepositoryControllerLocal getRepositoryControllerLocal() throws CloudManagerFault {
		if (repositoryLocal == null) {
			try {
				RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
				repositoryLocal = repositoryHome.create();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return repositoryLocal;
	}

	/**
	 * Lazily looks up the home and caches it per operator; a failure leaves the field null for a
	 * later retry.
	 */
	private CloudInstanceLocalHome getCloudInstanceLocalHome() throws CloudManagerFault {
		if (cloudInstanceLocalHome == null) {
			try {
				cloudInstanceLocalHome = CloudInstanceUtil.getLocalHome();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return cloudInstanceLocalHome;
	}

	private Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(InstanceOperator.class);
		}
		return logger;
	}

	private CloudUser getCloudUser() {
		return user;
	}

	/**
	 * Derived from the user's cloud resource id on every call, without caching. It forms part of
	 * every row and template key used here.
	 */
	private String getAccountId() {
		return AWSUtil.getAccountIdFromIAM(user.getCloudResourceId());
	}

	/**
	 * Takes the first entity that findAll returns. An empty table throws from next(), which is
	 * wrapped as a CloudManagerFault. Once loaded, the static value serves every operator.
	 */
	private CloudTypeLocal getCloudType() throws CloudManagerFault {
		if (cloudType == null) {
			try {
				cloudType = (CloudTypeLocal) CloudTypeUtil.getLocalHome().findAll().iterator().next();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return cloudType;
	}
	/**
	 * Requests a client from the provider for every call, built from this user's access key,
	 * secret key and the given region.
	 */
	private AmazonEC2 getAmazonEC2(String regionName) throws CloudManagerFault {
		return AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(new AmazonEC2Provider.CloudCredential(getCloudUser().getAccessKey(), getCloudUser().getSecretKey()), regionName);
	}

	/**
	 * update is always on here; ipType and the regist and relation flags come from properties, and
	 * those two flags are on only when their property matches "on".
	 */
	public static InstanceOperator createInstanceOperator(CloudUser user)
			throws CloudManagerFault {
		return new InstanceOperator(user,
				CloudPropertyConstants.aws_node_ip.value(),
				true,
				CloudPropertyConstants.autoregist_instance.match("on"),
				CloudPropertyConstants.autoregist_scope_relation.match("on"));
	}
	/**
	 * Takes every flag explicitly, for callers that need a sync without database writes, without
	 * node registration or without scope assignment.
	 */
	public static InstanceOperator createInstanceOperator(CloudUser user, String ipType, boolean update, boolean regist, boolean relation)
			throws CloudManagerFault {
		return new InstanceOperator(user, ipType,update, regist, relation);
	}

}
