/*
 * Keeps the EBS volumes of one cloud user in an AWS region in step with stored storage records,
 * and mirrors attached volumes as disk entries on repository nodes. Each record is keyed by volume
 * id, account id and region. The public operations (create, restore, remove, attach, detach) call
 * EC2 first. Attach, detach, update and updateAll then pass records and volumes to internalUpdate,
 * which reconciles them. Three flags fixed at construction (update, regist, mount) decide which
 * record and node changes reconciliation may make. A node disk entry is tied to its volume only
 * through the description text "storageId=" followed by the volume id.
 */
package com.albelor.cloud.factory;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.AttachVolumeResult;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.CreateVolumeResult;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.DetachVolumeResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.StorageRegistStateType;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.CloudInstanceLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceLocalHome;
import com.albelor.cloud.ejb.entity.CloudInstancePK;
import com.albelor.cloud.ejb.entity.CloudInstanceUtil;
import com.albelor.cloud.ejb.entity.CloudStorageBackupLocal;
import com.albelor.cloud.ejb.entity.CloudStorageBackupPK;
import com.albelor.cloud.ejb.entity.CloudStorageBackupUtil;
import com.albelor.cloud.ejb.entity.CloudStorageData;
import com.albelor.cloud.ejb.entity.CloudStorageLocal;
import com.albelor.cloud.ejb.entity.CloudStorageLocalHome;
import com.albelor.cloud.ejb.entity.CloudStoragePK;
import com.albelor.cloud.ejb.entity.CloudStorageUtil;
import com.albelor.cloud.ejb.entity.CloudTypeLocal;
import com.albelor.cloud.ejb.entity.CloudTypeUtil;
import com.albelor.cloud.util.aws.AWSErrorCode;
import com.albelor.cloud.util.aws.AWSUtil;
import com.albelor.cloud.util.aws.AmazonEC2Provider;
import com.albelor.cloud.util.aws.HinemosUtil;
import com.albelor.fault.FacilityNotFound;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerLocalHome;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;

import org.jboss.logging.Logger;

/**
 * The constructor is private, so instances come only from the two static factories. The one cloud
 * user supplies the credentials for every EC2 client, and its resource id gives the account id in
 * every record key.
 */
public class StorageOperator {
	private Logger logger;
	
	private CloudUser user;
	/**
	 * Filled on the first getCloudType call and reused after that; the same lazy caching applies
	 * to the repository controller and storage home below.
	 */
	private CloudTypeLocal cloudType;
	private RepositoryControllerLocal repositoryLocal;
	private CloudStorageLocalHome cloudStorageLocalHome;
	
	/**
	 * When set, reconciliation may write records: create them (with regist), sync the Name tag and
	 * mark missing volumes deleted.
	 */
	private boolean update;
	/**
	 * Has effect only together with update; it allows a record to be created for a volume that has
	 * none.
	 */
	private boolean regist;
	/**
	 * When set, reconciliation adds or removes node disk entries and the facility link stored on
	 * records.
	 */
	private boolean mount;
	
	private StorageOperator(CloudUser user, boolean update, boolean regist, boolean mount) throws CloudManagerFault {
		// This check runs only when the JVM has assertions enabled. Otherwise a null user fails
		// later, at its first getAccountId or getAmazonEC2 call.
		assert null != user;
		this.user = user;
		
		this.update = update;
		this.regist = regist;
		this.mount = mount;
	}
	
	/**
	 * Creates the volume, tags it with the requested name, and stores a record with status exist.
	 * The result carries no facility name because a new volume is not attached to anything.
	 */
	public CloudStorage createStorage(CreateStorageRequest request) throws CloudManagerFault {
		AmazonEC2 ec2 = getAmazonEC2(request.getRegion());
		Volume volume = null;
		boolean success = false;
		try {
			CreateVolumeRequest awsRequest = new CreateVolumeRequest()
										.withAvailabilityZone(request.getAvailabilityZone())
										.withIops(request.getIops())
										.withSize(request.getStorageSize())
										.withSnapshotId(request.getSnapshotId())
										.withVolumeType(request.getStorageKind());
			// If this call throws, volume stays null and the finally block has nothing to undo.
			CreateVolumeResult result = ec2.createVolume(awsRequest);
			volume = result.getVolume();
			AWSUtil.addTag(ec2, volume.getVolumeId(), "Name", request.getStorageName());
			// The name is passed explicitly because the tag just added is not in the Volume object
			// returned by createVolume.
			CloudStorageLocal cloudStorage = createCloudStorageLocal(volume, request.getRegion(), request.getStorageName());
			// Set just before return, so the finally block deletes the volume only when tagging or
			// storing the record failed. This keeps an untracked volume from being left behind.
			success = true;
			return new CloudStorage(cloudStorage.getDetail(), volume, null);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		} finally {
			if (! success && volume != null) {
				// Errors from the rollback delete are swallowed so that the original fault is what
				// reaches the caller.
				try {
					DeleteVolumeRequest awsRequest = new DeleteVolumeRequest().withVolumeId(volume.getVolumeId());
					ec2.deleteVolume(awsRequest);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The backup record is looked up by snapshot id, account id and region. Any lookup failure,
	 * including a missing backup, becomes a CloudManagerFault before anything is created.
	 */
	public CloudStorage restoreStorage(CreateStorageRequest request) throws CloudManagerFault {
		CloudStorageBackupLocal backup = null;
		try {
			backup = CloudStorageBackupUtil.getLocalHome().findByPrimaryKey(new CloudStorageBackupPK(request.getSnapshotId(), AWSUtil.getAccountIdFromIAM(getCloudUser().getCloudResourceId()), request.getRegion()));
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
		CreateStorageRequest createRequest = new CreateStorageRequest();
		createRequest.setRegion(backup.getRegion());
		// Zone, name and size fall back to the backup when the request leaves them null. Example:
		// a request with size null and a backup size of 8 produces an 8 GiB volume. Region always
		// comes from the backup, and kind and iops come from the request as given.
		createRequest.setAvailabilityZone(request.getAvailabilityZone() != null ? request.getAvailabilityZone() : backup.getAvailabilityZone());
		createRequest.setSnapshotId(request.getSnapshotId());
		createRequest.setStorageName(request.getStorageName() != null ? request.getStorageName() : backup.getStorageName());
		createRequest.setStorageSize(request.getStorageSize() != null ? request.getStorageSize() : backup.getStorageSize());
		createRequest.setStorageKind(request.getStorageKind());
		createRequest.setIops(request.getIops());
		return createStorage(createRequest);
	}
	
	/**
	 * With a record, the volume is deleted in EC2 only when the record status is exist; the record
	 * is then removed and the node disk entry is cleared in a background thread. Without a record,
	 * the volume is deleted directly, and any EC2 error there becomes a fault.
	 */
	public void removeStorage(String regionName, final String storageId) throws CloudManagerFault {
		try {
			CloudStorageLocal storageLocal = null;
			CloudStorageLocalHome home = CloudStorageUtil.getLocalHome();
			try {
				storageLocal = home.findByPrimaryKey(new CloudStoragePK(storageId, getAccountId(), regionName));
			} catch (FinderException e) {
				Logger logger = Logger.getLogger(getClass());
				logger.debug("Not exist storage(" + storageId + ").");
			}
			if (storageLocal != null) {
				switch(StorageRegistStateType.byNumber(storageLocal.getRegistStatus())) {
				case exist:
					try {
						AmazonEC2 ec2 = getAmazonEC2(regionName);
						DeleteVolumeRequest awsRequest = new DeleteVolumeRequest().withVolumeId(storageId);
						ec2.deleteVolume(awsRequest);
					} catch (AmazonServiceException e) {
						// A volume that is already gone or cannot be deleted only logs a warning,
						// so the record is still removed. Any other service error stops the
						// removal with the record still in place.
						if (AWSErrorCode.InvalidVolume_NotFound.match(e.getErrorCode()) ||
								AWSErrorCode.OperationNotPermitted.match(e.getErrorCode())) {
							Logger logger = Logger.getLogger(getClass());
							logger.warn(e.getMessage(), e);
						} else {
							throw e;
						}
					}
					break;
				default:
					break;
				}
				// The facility id is read before remove because the entity cannot be read once it
				// has been removed.
				final String facilityId = storageLocal.getFacilityId();
				home.remove(storageLocal.getPrimaryKey());
				if (storageLocal != null) {
					// The caller's auto-detection mode is captured here, entered inside the thread
					// around removeDiskInfo and left in finally. This way the node change runs in
					// the same mode as the caller.
					final boolean autoRegist = ActionMode.isAutoDetection();
					// removeStorage returns without waiting for this thread. A failure to remove
					// the disk entry is only logged and never reaches the caller.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (autoRegist) {
									ActionMode.enterAutoDetection();
								}
								removeDiskInfo(facilityId, storageId);
							} catch (Exception e) {
								Logger logger = Logger.getLogger(CloudCommandFacade.class);
								logger.error(e.getMessage(), e);
							} finally {
								if (autoRegist) {
									ActionMode.leaveAutoDetection();
								}
							}
						}
					});
					t.start();
				}
			} else {
				AmazonEC2 ec2 = getAmazonEC2(regionName);
				DeleteVolumeRequest awsRequest = new DeleteVolumeRequest().withVolumeId(storageId);
				ec2.deleteVolume(awsRequest);
			}
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	/**
	 * If there is no record, or the record is not marked deleted, the volume is described in EC2.
	 * A record already marked deleted skips the EC2 call, and internalUpdate then treats it as a
	 * record without a volume.
	 */
	public UpdateResult update(String regionName, String storageId) throws CloudManagerFault {
		getLogger().debug("enter update()");
		AmazonEC2 ec2 = getAmazonEC2(regionName);
		try {
			CloudStorageLocal cloudStorageLocal = null;
			Volume volume = null;
			try {
				cloudStorageLocal = getCloudStorageLocalHome().findByPrimaryKey(new CloudStoragePK(storageId, getAccountId(), regionName));
			} catch(FinderException e) {
			}
			if (cloudStorageLocal == null || cloudStorageLocal.getRegistStatus() != StorageRegistStateType.deleted.number()) {
				try {
					DescribeVolumesRequest request = new DescribeVolumesRequest().withVolumeIds(new String[]{storageId});
					DescribeVolumesResult result = ec2.describeVolumes(request);
					// Only one id is requested, so the first entry is the volume.
					volume = result.getVolumes().get(0);
				} catch(AmazonServiceException e1) {
					// InvalidVolume.NotFound leaves volume null, so a vanished volume is
					// reconciled as missing rather than raised as an error.
					if (! AWSErrorCode.InvalidVolume_NotFound.match(e1.getErrorCode())) {
						throw new CloudManagerFault(e1);
					}
				}
				// A volume in state deleting counts as already gone.
				if (volume != null && "deleting".equals(volume.getState())) {
					volume = null;
				}
			}
			UpdateResult result = internalUpdate(regionName, cloudStorageLocal, volume);
			getLogger().debug("exit update()");
			return result;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	/**
	 * Reconciles one record with one EC2 volume; either may be null. Volume without record: a
	 * record is created only when update and regist are set, and linked to the node only when mount is set.
	 * Both present: the name and the node link are synced. Record without volume: it is marked
	 * deleted and unlinked. A record with no facility is then removed, and null is returned for
	 * it.
	 */
	private UpdateResult internalUpdate(String regionName, CloudStorageLocal cloudStorageLocal, Volume volume) throws CloudManagerFault {
		try {
			if (volume != null) {
				if (cloudStorageLocal == null) {
					// Passing a null name makes createCloudStorageLocal take the name from the
					// volume's Name tag.
					if (update && regist) {
						cloudStorageLocal = createCloudStorageLocal(volume, regionName, null);
						if (mount) {
							addStorageRelation(regionName, cloudStorageLocal, volume);
						}
					}
				} else {
					if (update) {
						updateCloudStorageLocal(cloudStorageLocal, volume);
					}
					if (mount) {
						updateStorageRelation(regionName, cloudStorageLocal, volume);
					}
				}
			} else {
				if (cloudStorageLocal != null) {
					if (update) {
						// The status check avoids writing the entity again when it is already
						// marked deleted.
						if (cloudStorageLocal.getRegistStatus() != StorageRegistStateType.deleted.number()) {
							cloudStorageLocal.setRegistStatus(StorageRegistStateType.deleted.number());
						}
					}
					if (mount) {
						removeStorageRelation(cloudStorageLocal);
					}
					// This runs whatever the flags are. With mount off, a linked record keeps its
					// facility and stays as a deleted record. With mount on, removeStorageRelation
					// has just cleared the facility, so the record is removed.
					if (cloudStorageLocal.getFacilityId() == null) {
						deleteStorage(cloudStorageLocal);
						cloudStorageLocal = null;
					}
				}
			}
			// With regist off, a volume that has no record yields a result whose cloudStorage is
			// null.
			return new UpdateResult(volume, cloudStorageLocal);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	/**
	 * The first tag whose key is Name wins. If the volume has no such tag, the stored name is
	 * cleared. Setters are called only when the value actually changes.
	 */
	private void updateCloudStorageLocal(CloudStorageLocal storageLocal, Volume volume) throws CloudManagerFault {
		String storageName = null;
		for (Tag t : volume.getTags()) {
			if (t.getKey().equals("Name")) {
				storageName = t.getValue();
				break;
			}
		}
		if (storageName != null) {
			if (! storageName.equals(storageLocal.getStorageName())) {
				storageLocal.setStorageName(storageName);
			}
		} else {
			if (storageLocal.getStorageName() != null) {
				storageLocal.setStorageName(null);
			}
		}
	}
	
	private void updateStorageRelation(String regionName, CloudStorageLocal cloudStorageLocal, Volume volume) throws CloudManagerFault {
		// Only the first attachment is examined. Any state other than detaching or detached counts
		// as attached and links the record; otherwise the link is removed.
		if (! volume.getAttachments().isEmpty() && ! "detaching".equals(volume.getAttachments().get(0).getState()) && ! "detached".equals(volume.getAttachments().get(0).getState())) {
			addStorageRelation(regionName, cloudStorageLocal, volume);
		} else {
			removeStorageRelation(cloudStorageLocal);
		}
	}

	/**
	 * The storage type is always EBS and the status starts as exist. The cloud id comes from the
	 * first cloud type row, and an explicit storageName takes precedence over the volume's Name
	 * tag.
	 */
	private CloudStorageLocal createCloudStorageLocal(Volume volume, String regionName, String storageName) throws CloudManagerFault {
		try {
			CloudStorageData detail = new CloudStorageData();
			detail.setStorageId(volume.getVolumeId());
			detail.setStorageType("EBS");
			detail.setCloudId(getCloudType().getId());
			detail.setRegion(regionName);
			detail.setAvailabilityZone(volume.getAvailabilityZone());
			detail.setCloudUserId(getCloudUser().getCloudUserId());
			detail.setRegistStatus(StorageRegistStateType.exist.number());
			detail.setCloudAccountId(getAccountId());
			if (storageName == null) {
				for(Tag t : volume.getTags()) {
					if (t.getKey().equals("Name")) {
						detail.setStorageName(t.getValue());
						break;
					}
				}
			} else {
				detail.setStorageName(storageName);
			}
			return getCloudStorageLocalHome().create(detail);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	private void deleteStorage(CloudStorageLocal cloudStorage) throws CloudManagerFault {
		try {
			// Any failure during removal is wrapped as a CloudManagerFault.
			getCloudStorageLocalHome().remove(cloudStorage.getPrimaryKey());
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	/**
	 * Pairs an EC2 volume with its record. In onlyAws entries the record is the one internalUpdate
	 * has just created.
	 */
	private static class StorageMapping {
		public Volume volume;
		public CloudStorageLocal cloudStorage;
		
		StorageMapping(Volume volume, CloudStorageLocal cloudStorage) {
			this.volume = volume;
			this.cloudStorage = cloudStorage;
		}
	}
	
	/**
	 * An inner class, so getCloudStorages logs through the enclosing operator's logger. The lists
	 * are wrapped as read-only views, not copied.
	 */
	public class UpdateAllResult {
		public final String regionName;
		public final List<StorageMapping> both;
		public final List<StorageMapping> onlyAws;
		public final List<CloudStorageLocal> onlyCloud;
		
		public UpdateAllResult(String regionName, List<StorageMapping> both, List<StorageMapping> onlyAws, List<CloudStorageLocal> onlyCloud) {
			this.regionName = regionName;
			this.both = Collections.unmodifiableList(both);
			this.onlyAws = Collections.unmodifiableList(onlyAws);
			this.onlyCloud = Collections.unmodifiableList(onlyCloud);
		}
		
		/**
		 * Entries come in a fixed order: matched pairs, then EC2-only, then record-only.
		 * Record-only entries are built without volume data.
		 */
		public List<CloudStorage> getCloudStorages() {
			List<CloudStorage> cloudStorages = new ArrayList<>();
			for (StorageMapping mapping : both) {
				cloudStorages.add(new CloudStorage(mapping.cloudStorage.getDetail(), mapping.volume, HinemosUtil.getFacilityName(mapping.cloudStorage.getFacilityId())));
				getLogger().debug("Both : facilityId=" + mapping.cloudStorage.getFacilityId() + ", storageId=" + mapping.cloudStorage.getStorageId());
			}
			for (StorageMapping mapping : onlyAws) {
				cloudStorages.add(new CloudStorage(mapping.cloudStorage.getDetail(), mapping.volume, HinemosUtil.getFacilityName(mapping.cloudStorage.getFacilityId())));
				getLogger().debug("AWS : facilityId=" + mapping.cloudStorage.getFacilityId() + ", storageId=" + mapping.cloudStorage.getStorageId());
			}
			for (CloudStorageLocal cs : onlyCloud) {
				cloudStorages.add(new CloudStorage(cs.getDetail(), HinemosUtil.getFacilityName(cs.getFacilityId())));
				getLogger().debug("Cloud : facilityId=" + cs.getFacilityId() + ", storageId=" + cs.getStorageId());
			}
			return cloudStorages;
		}
	}
	
	/**
	 * All volumes the client sees in the region are matched by volume id against the records
	 * filtered by region and account. Each matched pair is removed from both lists, so what
	 * remains is the EC2-only volumes and the record-only records.
	 */
	public UpdateAllResult updateAll(String regionName) throws CloudManagerFault {
		getLogger().debug("enter updateAll()");
		try {
			AmazonEC2 ec2 = getAmazonEC2(regionName);
			DescribeVolumesResult result = ec2.describeVolumes();
			CloudStorageLocalHome home = CloudStorageUtil.getLocalHome();
			Filter filter = new Filter("region", regionName);
			Filter filter2 = new Filter("cloudAccountId", getAccountId());
			List<CloudStorageLocal> csList = new ArrayList<>(home.findByFilter(new Filter[]{filter, filter2}));
			List<Volume> vList = new ArrayList<>(result.getVolumes());
			
			// Nested scan over volumes and records. Because a matched record is removed, each
			// record pairs with at most one volume.
			Iterator<Volume> vIter = vList.iterator();
			List<StorageMapping> storageMappings = new ArrayList<>();
			while (vIter.hasNext()) {
				Volume v = vIter.next();
				Iterator<CloudStorageLocal> csIter = csList.iterator();
				// A volume in state deleting is dropped before matching. Its record, if any, stays
				// in csList and is then reconciled as a record without a volume.
				if ("deleting".equals(v.getState())) {
					vIter.remove();
					continue;
				}
				while (csIter.hasNext()) {
					CloudStorageLocal cs = csIter.next();
					if (v.getVolumeId().equals(cs.getStorageId())) {
						storageMappings.add(new StorageMapping(v, cs));
						vIter.remove();
						csIter.remove();
						break;
					}
				}
			}
			
			List<StorageMapping> both = new ArrayList<>();
			List<StorageMapping> onlyAws = new ArrayList<>();
			List<CloudStorageLocal> onlyCloud = new ArrayList<>();
			
			// The return value is ignored because the pair's record is updated in place. With a
			// non-null volume, internalUpdate never deletes the record, so the mapping stays valid
			// for both.
			for(StorageMapping storageMapping : storageMappings) {
				internalUpdate(regionName, storageMapping.cloudStorage, storageMapping.volume);
			}
			both.addAll(storageMappings);
			
			for(Volume v : vList) {
				// An EC2-only volume is reported only when a record was created for it, which
				// requires update and regist to be set.
				UpdateResult updateResult = internalUpdate(regionName, null, v);
				if (updateResult.cloudStorage != null) {
					onlyAws.add(new StorageMapping(updateResult.awsVolume, updateResult.cloudStorage));
				}
				getLogger().debug("AWS : volumeId=" + v.getVolumeId());
			}
			// Records whose volume is gone are marked deleted. Those left with no facility are
			// removed and omitted from onlyCloud.
			for(CloudStorageLocal cs : csList) {
				UpdateResult updateResult = internalUpdate(regionName, cs, null);
				if (updateResult.cloudStorage != null) {
					onlyCloud.add(updateResult.cloudStorage);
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
	
	public class UpdateResult {
		public final Volume awsVolume;
		public final CloudStorageLocal cloudStorage;
		
		public UpdateResult(Volume awsVolume, CloudStorageLocal cloudStorage) {
			this.awsVolume = awsVolume;
			this.cloudStorage = cloudStorage;
		}
		
		/**
		 * Returns null when there is no record. Without a volume, the CloudStorage is built from
		 * the record and facility name alone.
		 */
		public CloudStorage getCloudStorage() {
			if (cloudStorage != null) {
				if (awsVolume != null) {
					return new CloudStorage(cloudStorage.getDetail(), awsVolume, HinemosUtil.getFacilityName(cloudStorage.getFacilityId()));
				} else {
					return new CloudStorage(cloudStorage.getDetail(), HinemosUtil.getFacilityName(cloudStorage.getFacilityId()));
				}
			}
			return null;
		}
	}
	
	private void addStorageRelation(String regionName, CloudStorageLocal cloudStorageLocal, Volume volume)throws CloudManagerFault {
		// Does nothing unless the first attachment is active.
		if (volume.getAttachments().isEmpty() || "detaching".equals(volume.getAttachments().get(0).getState()) || "detached".equals(volume.getAttachments().get(0).getState())) {
			return;
		}
		VolumeAttachment va = volume.getAttachments().get(0);
		
		CloudInstanceLocal cloudInstance = null;
		try {
			CloudInstanceLocalHome instanceHome = CloudInstanceUtil.getLocalHome();
			// The instance is looked up by the attachment's instance id under the same account and
			// region. If the instance has no record, the method returns and the volume stays
			// unlinked; any other lookup error becomes a fault.
			cloudInstance = instanceHome.findByPrimaryKey(new CloudInstancePK(va.getInstanceId(), getAccountId(), regionName));
		} catch (FinderException e) {
			// ClusterControlに登録されていない場合
			return;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
		
		try {
			String volumeName = null;
			for(Tag t : volume.getTags()) {
				if (t.getKey().equals("Name")) {
					volumeName = t.getValue();
					break;
				}
			}
			volumeName = volumeName != null ? volumeName : va.getDevice();
			addDiskInfo(cloudInstance, cloudStorageLocal, volume, va);
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	/**
	 * Does nothing when the instance has no facility id. Otherwise it reuses the node's disk entry
	 * whose description matches this volume, or creates one and saves the node. It then links the
	 * record to that entry only if the record has no facility yet; a record that already has one
	 * is left unchanged.
	 */
	private void addDiskInfo(CloudInstanceLocal cloudInstance, CloudStorageLocal cloudStorageLocal, Volume volume, VolumeAttachment va) throws CloudManagerFault {
		try {
			// 対応するFacilityIDがないとディスク情報の登録ができない。
			if (cloudInstance.getFacilityId() != null) {
				NodeInfo nodeInfo = getRepositoryControllerLocal().getNode(cloudInstance.getFacilityId());
				NodeDiskInfo nodeDiskInfo = null;
				for(NodeDiskInfo diskInfo : nodeInfo.getNodeDiskInfo()) {
					if (("storageId=" + volume.getVolumeId()).equals(diskInfo.getDeviceDescription())) {
						nodeDiskInfo = diskInfo;
						break;
					}
				}

				if (nodeDiskInfo == null) {
					nodeDiskInfo = new NodeDiskInfo();
					nodeDiskInfo.setDeviceType("disk");
					nodeDiskInfo.setDeviceName(va.getDevice());

					// Device Index
					Set<Integer> indexs = new HashSet<>();
					for(NodeDiskInfo diskInfo : nodeInfo.getNodeDiskInfo()) {
						indexs.add(diskInfo.getDeviceIndex());
					}
					// Takes the lowest index not already used on the node. Example: existing
					// indexes 0, 1 and 3 give the new disk index 2.
					for(int i = 0; i < Integer.MAX_VALUE; i++) {
						if (! indexs.contains(i)) {
							nodeDiskInfo.setDeviceIndex(i);
							break;
						}
					}

					// Disk Size
					nodeDiskInfo.setDeviceSize(volume.getSize());
					// The size is the volume size in GiB, stored with the unit text "Gib".
					nodeDiskInfo.setDeviceSizeUnit("Gib");

					// Description
					nodeDiskInfo.setDeviceDescription("storageId=" + volume.getVolumeId());
					// The display name is the record's storage name, or the attach device name
					// when the record has none.
					nodeDiskInfo.setDeviceDisplayName(cloudStorageLocal.getStorageName() == null ? va.getDevice() : cloudStorageLocal.getStorageName());

					// A new list with the old entries plus the new one is set on the node, and
					// modifyNode saves the node.
					ArrayList<NodeDiskInfo> disklist = new ArrayList<>(nodeInfo.getNodeDiskInfo());
					disklist.add(nodeDiskInfo);
					nodeInfo.setNodeDiskInfo(disklist);
					if (ActionMode.isAutoDetection()) {
						Logger logger = Logger.getLogger(getClass());
						logger.info("Change Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudUserId() + ", FacilityID=" + nodeInfo.getFacilityId() + ", InstanceId=" + cloudInstance.getInstanceId() + ", AddDisk=" + va.getDevice() + ", VolumeId=" + volume.getVolumeId());
					}
				
					getRepositoryControllerLocal().modifyNode(nodeInfo);
				}

				if (cloudStorageLocal.getFacilityId() == null) {
					// 対応するFacilityIDがないとクラウドストレージ情報の登録ができない。
					cloudStorageLocal.setDeviceIndex(nodeDiskInfo.getDeviceIndex());
					cloudStorageLocal.setDeviceName(nodeDiskInfo.getDeviceName());
					cloudStorageLocal.setDeviceType(nodeDiskInfo.getDeviceType());
					cloudStorageLocal.setFacilityId(nodeInfo.getFacilityId());
					// Linking resets the status to exist, including for a record that was marked
					// deleted earlier.
					cloudStorageLocal.setRegistStatus(StorageRegistStateType.exist.number());
				}
			}
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	private void removeStorageRelation(CloudStorageLocal cloudStorageLocal)throws CloudManagerFault {
		// A record with no facility has no node entry, so there is nothing to remove. The status
		// is left unchanged here.
		if(cloudStorageLocal.getFacilityId() == null) {
			return;
		}
		// FacilityIDがないとノードの変更はできない。
		removeDiskInfo(cloudStorageLocal.getFacilityId(), cloudStorageLocal.getStorageId());
		
		// All four link fields are cleared together, matching the four set in addDiskInfo.
		cloudStorageLocal.setFacilityId(null);
		cloudStorageLocal.setDeviceIndex(null);
		cloudStorageLocal.setDeviceName(null);
		cloudStorageLocal.setDeviceType(null);
	}

	/**
	 * Removes the node disk entry whose description names this storage id and saves the node. If
	 * no such entry exists, the node is not modified. A node that no longer exists
	 * (FacilityNotFound) is treated as already clean.
	 */
	private void removeDiskInfo(String facilityId, String storageId) throws CloudManagerFault {
		try {
			NodeInfo nodeInfo = getRepositoryControllerLocal().getNode(facilityId);
			if (nodeInfo != null && nodeInfo.getNodeDiskInfo() != null) {
				NodeDiskInfo disk = null;
				for(NodeDiskInfo d : nodeInfo.getNodeDiskInfo()) {
					if (("storageId=" + storageId).equals(d.getDeviceDescription())){
						disk = d;
						break;
					}
				}
				if (disk == null) {
					return;
				}

				ArrayList<NodeDiskInfo> disklist = new ArrayList<>(nodeInfo.getNodeDiskInfo());
				disklist.remove(disk);

				if (ActionMode.isAutoDetection()) {
					CloudInstanceLocal cloudInstance = null;
					try {
						CloudInstanceLocalHome instanceHome = CloudInstanceUtil.getLocalHome();
						// Used only for the log line. The first instance with this facility id is
						// taken, and any lookup failure logs a null instance id instead of failing
						// the removal.
						List<CloudInstanceLocal> cloudInstances = (List<CloudInstanceLocal>) instanceHome.findByFilter(new Filter[]{new Filter("facilityId", nodeInfo.getFacilityId())});
						if (! cloudInstances.isEmpty()) {
							cloudInstance = cloudInstances.get(0);
						}
					} catch (Exception e) {
						cloudInstance = null;
					}
					Logger logger = Logger.getLogger(getClass());
					logger.info("Change Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudUserId() + ", FacilityID=" + nodeInfo.getFacilityId() + ", InstanceId=" + (cloudInstance != null ? cloudInstance.getInstanceId() : null) + ", DelDisk=" + disk.getDeviceName() + ", VolumeId=" + storageId);
				}
				nodeInfo.setNodeDiskInfo(disklist);
				getRepositoryControllerLocal().modifyNode(nodeInfo);
			}
		} catch (FacilityNotFound e) {
			return;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	
	/**
	 * Attaches the volume, reads it back and reconciles it, which can create the record and the
	 * node link. If reading back or reconciling fails after the attach succeeded, finally detaches
	 * it again; errors from that undo are only logged.
	 */
	public void attachStorage(String regionName, String instanceId, String storageId, String device) throws CloudManagerFault {
		boolean success = false;
		AttachVolumeResult result = null;
		try {
			AmazonEC2 ec2 = getAmazonEC2(regionName);
			AttachVolumeRequest attachVolumeRequest = new AttachVolumeRequest()
				.withInstanceId(instanceId)
				.withVolumeId(storageId)
				.withDevice(device);
			result = ec2.attachVolume(attachVolumeRequest);
			
			DescribeVolumesRequest describeVolumesRequest = new DescribeVolumesRequest().withVolumeIds(new String[]{storageId});
			// Read straight after the attach, the state is usually still attaching.
			// updateStorageRelation treats that as attached, so the link is made at once.
			Volume volume = ec2.describeVolumes(describeVolumesRequest).getVolumes().get(0);

			CloudStorageLocal cloudStorageLocal = null;
			try {
				cloudStorageLocal = getCloudStorageLocalHome().findByPrimaryKey(new CloudStoragePK(storageId, getAccountId(), regionName));
			} catch(FinderException e) {
			}
			
			internalUpdate(regionName, cloudStorageLocal, volume);
			success = true;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		} finally {
			// result is non-null only when attachVolume returned, so a failed attach is never
			// undone.
			if (! success && result != null) {
				try {
					AmazonEC2 ec2 = getAmazonEC2(regionName);
					DetachVolumeRequest detachVolumeRequest = new DetachVolumeRequest()
						.withInstanceId(instanceId)
						.withVolumeId(storageId);
					ec2.detachVolume(detachVolumeRequest);
				} catch (Exception e) {
					Logger logger = Logger.getLogger(getClass());
					logger.warn(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Mirrors attachStorage. Detaches, reads back, reconciles, and on failure reattaches using the
	 * device taken from the detach result.
	 */
	public void detachStorage(String regionName, String instanceId, String storageId) throws CloudManagerFault {
		boolean success = false;
		DetachVolumeResult result = null;
		try {
			AmazonEC2 ec2 = getAmazonEC2(regionName);
			DetachVolumeRequest detachVolumeRequest = new DetachVolumeRequest()
				.withInstanceId(instanceId)
				.withVolumeId(storageId);
			result = getAmazonEC2(regionName).detachVolume(detachVolumeRequest);

			DescribeVolumesRequest describeVolumesRequest = new DescribeVolumesRequest().withVolumeIds(new String[]{storageId});
			// Read straight after the detach, the attachment is usually detaching or gone. Either
			// way the record and node disk entry are unlinked.
			Volume volume = ec2.describeVolumes(describeVolumesRequest).getVolumes().get(0);

			CloudStorageLocal cloudStorageLocal = null;
			try {
				cloudStorageLocal = getCloudStorageLocalHome().findByPrimaryKey(new CloudStoragePK(storageId, getAccountId(), regionName));
			} catch(FinderException e) {
			}
			
			internalUpdate(regionName, cloudStorageLocal, volume);
			success = true;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		} finally {
			// result is set only after detachVolume returned, so the reattach runs only when the
			// detach actually happened.
			if (! success && result != null) {
				try {
					AmazonEC2 ec2 = getAmazonEC2(regionName);
					AttachVolumeRequest attachVolumeRequest = new AttachVolumeRequest()
						.withInstanceId(instanceId)
						.withVolumeId(storageId)
						.withDevice(result.getAttachment().getDevice());
					ec2.attachVolume(attachVolumeRequest);
				} catch (Exception e) {
					Logger logger = Logger.getLogger(getClass());
					logger.warn(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Derived on every call from the cloud user's resource id; every record and instance key uses
	 * it.
	 */
	private String getAccountId() {
		return AWSUtil.getAccountIdFromIAM(user.getCloudResourceId());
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

	private CloudTypeLocal getCloudType() throws CloudManagerFault {
		if (cloudType == null) {
			try {
				// Takes the first cloud type row. With no rows, next() throws
				// NoSuchElementException, which is wrapped as a CloudManagerFault.
				cloudType = (CloudTypeLocal) CloudTypeUtil.getLocalHome().findAll().iterator().next();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return cloudType;
	}

	private AmazonEC2 getAmazonEC2(String regionName) throws CloudManagerFault {
		// Asks the provider for a client for this user's key pair and the given region on every
		// call; nothing is cached in the operator.
		return AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(new AmazonEC2Provider.CloudCredential(getCloudUser().getAccessKey(), getCloudUser().getSecretKey()), regionName);
	}

	private RepositoryControllerLocal getRepositoryControllerLocal() throws CloudManagerFault {
		if (repositoryLocal == null) {
			RepositoryControllerLocalHome repositoryHome;
			try {
				repositoryHome = RepositoryControllerUtil.getLocalHome();
				// Created once per operator and reused for every later node read and modifyNode
				// call.
				repositoryLocal = repositoryHome.create();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return repositoryLocal;
	}

	private CloudStorageLocalHome getCloudStorageLocalHome() throws CloudManagerFault {
		if (cloudStorageLocalHome == null) {
			try {
				cloudStorageLocalHome = CloudStorageUtil.getLocalHome();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return cloudStorageLocalHome;
	}
	
	public static StorageOperator createStorageOperator(CloudUser user) throws CloudManagerFault {
		// Default flags: update and mount on, and regist on only when the autoregist_storage
		// property matches "on".
		return new StorageOperator(user, true, CloudPropertyConstants.autoregist_storage.match("on"), true);
	}
	
	/**
	 * Lets callers choose the flags, for example update alone to sync names and deleted status
	 * without creating records or touching nodes.
	 */
	public static StorageOperator createStorageOperator(CloudUser user, boolean update, boolean regist, boolean mount) throws CloudManagerFault {
		return new StorageOperator(user, update, regist, mount);
	}
}
