/*
 * Keeps database records of cloud storage volumes and their backups in step with what the cloud
 * provider reports, and mirrors volume attachments as disk entries on repository nodes. Create,
 * restore, attach and detach call the provider through getResourceManagement() and then persist or
 * refresh a CloudStorageDao; removal deletes the record first and calls the provider only when the
 * record's status allows it. Synchronisation funnels through internalUpdate, which, guided by the
 * update and mount flags, creates, renames, marks deleted or drops records and adds or removes the
 * matching NodeDiskInfo. Storage records are looked up by storage id together with the current
 * region and the cloud user's account resource id. Backup reads mark a record unavailable once the
 * provider no longer returns its snapshot.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.ErrorCode;
import com.albelor.cloud.Filter;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.IResourceManagement.Storage;
import com.albelor.cloud.IResourceManagement.StorageBackup;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.RestoreStatus;
import com.albelor.cloud.bean.RestoreStorageRequest;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StorageStateKind;
import com.albelor.cloud.commons.CloudPropertyConstants;
import com.albelor.cloud.dao.CloudStorageBackupDao;
import com.albelor.cloud.dao.CloudStorageBackupDao.BackupedData;
import com.albelor.cloud.dao.CloudStorageBackupDao.CloudStorageBackupPK;
import com.albelor.cloud.dao.CloudStorageDao;
import com.albelor.cloud.dao.CloudStorageDao.CloudStoragePK;
import com.albelor.cloud.dao.CloudStorageDao.StorageStatus;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.PersistenceUtil.TransactionScope;
import com.albelor.cloud.persistence.Transactional;
import com.albelor.cloud.persistence.Transactional.TransactionType;
import com.albelor.cloud.util.CloudMessageUtil;
import com.albelor.cloud.util.RepositoryControllerBeanWrapper;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidSetting;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.session.RepositoryControllerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityExistsException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * ストレージ関連の情報を操作するクラスです。
 *
 */
@Transactional
public class StorageOperator extends ResourceOperatorBase implements IStorageOperator {
	/**
	 * Starts as true only when the autoupdate_storage property matches "on"; when false,
	 * internalUpdate neither creates records, renames them nor marks them deleted.
	 */
	private boolean update = CloudPropertyConstants.autoupdate_storage.match("on");
	
	/**
	 * Starts from the autoregist_storage property matching "on"; setFlags can replace it per
	 * operator instance.
	 */
	private boolean regist = CloudPropertyConstants.autoregist_storage.match("on");
	
	/**
	 * Starts from the autoupdate_mount property; when false, internalUpdate leaves repository node
	 * disk entries and the record's device fields untouched.
	 */
	private boolean mount = CloudPropertyConstants.autoupdate_mount.match("on");
	
	/**
	 * Replaces all three flags for this operator instance; internalUpdate reads the fields on
	 * every call, so they must be set before updateStorage, updateAllStorage, attachStorage or
	 * detachStorage to take effect.
	 */
	@Override
	@Transactional(TransactionType.Supported)
	public void setFlags(boolean update, boolean regist, boolean mount) {
		this.update = update;
		this.regist = regist;
		this.mount = mount;
	}

	/**
	 * The provider creates the volume first, then a record marked exist is persisted for the
	 * current region and account; a duplicate key surfaces as CLOUDSTORAGE_ALREADY_EXIST from
	 * createCloudStorageDao.
	 */
	@Override
	public CloudStorage createStorage(CreateStorageRequest request) throws CloudManagerFault {
		Storage storage = getResourceManagement().createStorage(request.getStorageName(), request.getFlavor(), request.getStorageSize(),
				request.getSnapshotId(), request.getZone(), request.getStorageDetail());
		CloudStorageDao cloudStorage = createCloudStorageDao(storage);
		return new CloudStorage(cloudStorage, storage, null);
	}
	
	@Override
	public CloudStorageBackup createStorageBackup(CreateStorageBackupRequest request) throws CloudManagerFault {
		StorageBackup storageBackup = getResourceManagement().createStorageBackup(request.getStorageId(), request.getSnapshotName(), request.getDescription(),
				request.getSnapshotDetail());
		CloudStorageBackupDao dao = new CloudStorageBackupDao();
		dao.setStorageBackupId(storageBackup.getStorageBackupId());
		dao.setCloudServiceId(getAccountResource().getCloudServiceId());
		dao.setRegion(getCloudRegion().getRegion());
		dao.setAccountResourceId(getAccountResource().getAccountResourceId());
		dao.setSnapshotName(storageBackup.getName());
		dao.setCloudUserId(getCloudUser().getCloudUserId());
		dao.setDescription(request.getDescription());
		// Converts by constant name, so the DAO's RestoreStatus enum must have a constant named
		// like the bean's available, or valueOf throws IllegalArgumentException.
		dao.setRestoreStatus(CloudStorageBackupDao.RestoreStatus.valueOf(RestoreStatus.available.name()));
		BackupedData backup = new BackupedData();
		backup.setStorageId(storageBackup.getStorageId());
		dao.setBackupedData(backup);
		
		// BackupedとしてDAOを登録
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		em.persist(dao);
		
		return new CloudStorageBackup(dao, storageBackup);
	}
	
	@Override
	public CloudStorage restoreStorage(RestoreStorageRequest request) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudStorageBackupDao backup = em.find(CloudStorageBackupDao.class, new CloudStorageBackupPK(request.getStorageBackupId(), getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		if (backup == null) {
			throw ErrorCode.CLOUDSTORAGEBACKUP_INVALID_CLOUDSTORAGEBACKUP_NOT_FOUND.cloudManagerFault(request.getStorageBackupId());
		}
		
		Storage storage = getResourceManagement().restoreStorage(request.getStorageBackupId(), request.getStorageName(), request.getFlavor(), request.getStorageSize(), request.getZone(), request.getDetail());
		CloudStorageDao cloudStorage = createCloudStorageDao(storage);
		return new CloudStorage(cloudStorage, storage, null);
	}
	
	@Override
	public void removeStorage(String storageId) throws CloudManagerFault, InvalidRole {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudStorageDao storageDao = em.find(CloudStorageDao.class,
				new CloudStoragePK(storageId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		
		if (storageDao == null) {
			try {
				getResourceManagement().deleteStorage(storageId);
			} catch (Exception e) {
				getLogger().warn(e.getMessage(), e);
			}
			throw ErrorCode.CLOUDSTORAGE_INVALID_CLOUDSTORAGE_NOT_FOUND.cloudManagerFault(storageId);
		}
		
		//DAOから削除
		em.remove(storageDao);
		try {
			// A node that no longer exists in the repository is ignored so removal of the record
			// still goes ahead.
			removeDiskInfo(storageDao.getFacilityId(), storageId);
		} catch (FacilityNotFound e) {
			// do nothing.
		}
		
		// A record marked deleted means the volume already vanished from the cloud, so only the
		// local record is dropped.
		switch (storageDao.getRegistStatus()) {
		case exist:
			// ストレージを削除
			getResourceManagement().deleteStorage(storageId);
			break;
		default:
		}
	}
	
	@Override
	public void removeStorageBackup(String storageBackupId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudStorageBackupDao storageBackupDao = em.find(CloudStorageBackupDao.class,
				new CloudStorageBackupPK(storageBackupId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		
		if (storageBackupDao == null) {
			try {
				getResourceManagement().deleteStorageBackup(storageBackupId);
			} catch (Exception e) {
				getLogger().warn(e.getMessage(), e);
			}
			throw ErrorCode.CLOUDSTORAGEBACKUP_INVALID_CLOUDSTORAGEBACKUP_NOT_FOUND.cloudManagerFault(storageBackupId);
		}
		
		//DAOから削除
		em.remove(storageBackupDao);
		
		switch (storageBackupDao.getRestoreStatus()) {
		case available:
			// スナップショットを削除
			getResourceManagement().deleteStorageBackup(storageBackupId);
			break;
		default:
		}
	}
	
	/**
	 * 指定したストレージをCloudStorageと同期します。(DBレコードとクラウドストレージの存在状態に合わせます)
	 *
	 * @param storageId ストレージID
	 * @return 同期後のDBレコード
	 * @throws CloudManagerFault 何らかのエラーが発生した場合
	 */
	@Override
	public UpdateResult updateStorage(String storageId) throws CloudManagerFault, InvalidRole {
		IResourceManagement rm = getResourceManagement();
		
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudStorageDao cloudStorageDao = em.find(CloudStorageDao.class,
				new CloudStoragePK(storageId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		
		Storage s = null;
		if (cloudStorageDao == null ||
				cloudStorageDao.getRegistStatus() != StorageStatus.deleted) {
			s = rm.getStorage(storageId);
			if (StorageStateKind.deleting.equals(s.getState())) {
				s = null;
			}
		}
		
		UpdateResult result = internalUpdate(getCloudRegion().getRegion(), cloudStorageDao, s);
		
		return result;
	}
	
	/**
	 * Wraps internalUpdate in a new transaction so one failing volume in updateAllStorage does not
	 * affect the others. The record is re-found by id to attach it to this transaction; if it was
	 * removed meanwhile, the lookup gives null and the volume is handled as having no record.
	 * complete() is reached only when internalUpdate returns normally.
	 */
	private UpdateResult transactionalInternalUpdate(String region,
			CloudStorageDao cloudStorageDao,
			Storage storage) throws CloudManagerFault, InvalidRole {
		UpdateResult result = null;
		try (TransactionScope scope = new TransactionScope(TransactionType.RequiredNew)) {
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			if (cloudStorageDao != null) {
				cloudStorageDao = em.find(CloudStorageDao.class, cloudStorageDao.getId());
			}
			result = internalUpdate(region, cloudStorageDao, storage);
			
			scope.complete();
		}
		return result;
	}

	/**
	 * Decision table: volume present and no record, create one when update is on, then link it to
	 * a node when mount is on; volume and record both present, sync the name and the node link per
	 * flag; volume absent and record present, mark it deleted, unlink, and drop the record if it
	 * is not tied to a node. CloudManagerFault is reported through CloudMessageUtil and not
	 * rethrown, while InvalidRole propagates.
	 */
	private UpdateResult internalUpdate(String region, CloudStorageDao cloudStorageDao, Storage storage) throws CloudManagerFault, InvalidRole {
		try {
			if (storage != null) {
				if (cloudStorageDao == null) {
					if (update) {
						try {
							cloudStorageDao = createCloudStorageDao(storage);
						} catch (CloudManagerFault e) {
							// A concurrent insert of the same key is absorbed by reloading the
							// existing record instead of failing.
							if (ErrorCode.CLOUDSTORAGE_ALREADY_EXIST.match(e)) {
								EntityManagerEx em = SessionService.current().getEntityManagerEx();
								cloudStorageDao = em.find(CloudStorageDao.class,
										new CloudStoragePK(storage.getStorageId(), region, getCloudUser().getAccountResourceId()));
								if (cloudStorageDao == null) {
									throw e;
								}
								// Returns before mount handling, so a record found this way is not
								// linked to a node in this pass.
								return new UpdateResult(getCloudService().getCloudTypeId(), storage, cloudStorageDao);
							} else {
								throw e;
							}
						}
						if (regist) {
						}
						if (mount) {
							addStorageRelation(region, cloudStorageDao, storage);
						}
					}
				} else {
					if (update) {
						updateCloudStorageDao(cloudStorageDao, storage);
					}
					if (mount) {
						updateStorageRelation(region, cloudStorageDao, storage);
					}
				}
			} else {
				if (cloudStorageDao != null) {
					if (update && cloudStorageDao.getRegistStatus() != StorageStatus.deleted) {
						cloudStorageDao.setRegistStatus(StorageStatus.deleted);
					}
					if (mount) {
						removeStorageRelation(cloudStorageDao);
					}
					if (regist) {
					}
					// Runs after removeStorageRelation, which clears facilityId; so with mount on
					// every record whose volume vanished is deleted here, while with mount off
					// only records never linked to a node are deleted.
					if (cloudStorageDao.getFacilityId() == null) {
						// Not regist.
						deleteStorage(cloudStorageDao);
						cloudStorageDao = null;
					}
				}
			}
		} catch (CloudManagerFault e) {
			if (cloudStorageDao != null) {
				CloudMessageUtil.notify_AutoUpadate_Error_StorageOperator(cloudStorageDao.getAccountResourceId(), cloudStorageDao.getStorageId(), e);
			} else {
				// Reached only with cloudStorageDao null, which in every throwing path here means
				// storage is non-null, so its id can be reported.
				CloudMessageUtil.notify_AutoUpadate_Error_StorageOperator(getCloudUser().getAccountResourceId(), storage.getStorageId(), e);
			}
		}
		// cloudStorage in the result is null when the record was dropped, or when no record
		// existed and update was off.
		return new UpdateResult(getCloudService().getCloudTypeId(), storage, cloudStorageDao);
	}

	/**
	 * Only the name is synchronised; zone and flavor are written once at creation. A null provider
	 * name clears the stored name, and an unchanged name is not rewritten.
	 */
	private void updateCloudStorageDao(CloudStorageDao storageDao, Storage storage) throws CloudManagerFault {
		if (storage.getName() != null) {
			if (!storage.getName().equals(storageDao.getStorageName())) {
				storageDao.setStorageName(storage.getName());
			}
		} else if (storageDao.getStorageName() != null) {
			storageDao.setStorageName(null);
		}
	}

	/**
	 * A missing attachment means the volume is detached, so any node link is removed; otherwise
	 * the link is added or kept.
	 */
	private void updateStorageRelation(String region, CloudStorageDao cloudStorageDao, Storage storage)
			throws CloudManagerFault, InvalidRole {
		if (storage.getStorageAttachment() == null) {
			// ストレージに接続情報が存在しない場合は接続なし
			removeStorageRelation(cloudStorageDao);
		} else {
			addStorageRelation(region, cloudStorageDao, storage);
		}
	}

	/**
	 * The record's key fields are storage id, current region and the cloud user's account resource
	 * id, the same triple used by every CloudStoragePK lookup here; new records always start as
	 * exist.
	 */
	private CloudStorageDao createCloudStorageDao(Storage storage) throws CloudManagerFault {
		CloudStorageDao dao = new CloudStorageDao();
		dao.setStorageId(storage.getStorageId());
		dao.setRegion(getCloudRegion().getRegion());
		dao.setCloudServiceId(getAccountResource().getCloudServiceId());
		dao.setAccountResourceId(getCloudUser().getAccountResourceId());
		dao.setStorageName(storage.getName());
		dao.setZone(storage.getZone());
		dao.setFlavor(storage.getFlavor());
		dao.setRegistStatus(StorageStatus.exist);
		try {
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			em.persist(dao);
		} catch (EntityExistsException e) {
			// Turns the persistence layer's duplicate error into the error code that
			// internalUpdate recognises and recovers from.
			throw ErrorCode.CLOUDSTORAGE_ALREADY_EXIST.cloudManagerFault(dao.getStorageId());
		}
		return dao;
	}

	/**
	 * Removes only the local record; the cloud volume is not touched.
	 */
	private void deleteStorage(CloudStorageDao cloudStorage) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		em.remove(cloudStorage);
	}
	
	@Override
	public UpdateAllResult updateAllStorage() throws CloudManagerFault, InvalidRole {
		getLogger().debug("enter updateAll()");
		IResourceManagement rm = getResourceManagement();
		List<Storage> result = rm.getStorages();
		
		Filter filter = new Filter("region", new String[]{getCloudRegion().getRegion()});
		Filter filter2 = new Filter("accountResourceId", new String[]{getCloudUser().getAccountResourceId()});
		List<CloudStorageDao> csList = new ArrayList<>(SessionService.current().getEntityManagerEx().findByFilter(CloudStorageDao.class, filter, filter2));
		List<Storage> sList = new ArrayList<>(result);
		
		// 情報を合わせる
		Iterator<Storage> sIter = sList.iterator();
		List<UpdateAllResult.StorageMapping> storageMappings = new ArrayList<>();
		while (sIter.hasNext()) {
			Storage s = sIter.next();
			// Removing deleting volumes before matching makes their records fall into csList and
			// follow the vanished-volume path.
			if (StorageStateKind.deleting == s.getState()) {
				sIter.remove();
				continue;
			}
			for (Iterator<CloudStorageDao> csIter = csList.iterator(); csIter.hasNext();) {
				CloudStorageDao cs = csIter.next();
				if (s.getStorageId().equals(cs.getStorageId()) ) {
					storageMappings.add(new UpdateAllResult.StorageMapping(s, cs));
					// Both sides are removed so each id is paired at most once; a second provider
					// entry with the same id stays in sList and later hits the already-exists
					// recovery.
					sIter.remove();
					csIter.remove();
					break;
				}
			}
		}
		
		// 結果の取りまとめ
		List<UpdateAllResult.StorageMapping> both = new ArrayList<>();
		List<UpdateAllResult.StorageMapping> onlyAws = new ArrayList<>();
		List<CloudStorageDao> onlyCloud = new ArrayList<>();
		
		for (UpdateAllResult.StorageMapping storageMapping : storageMappings) {
			UpdateResult updateResult = transactionalInternalUpdate(getCloudRegion().getRegion(), storageMapping.cloudStorage, storageMapping.storage);
			// Swaps in the record loaded by the per-item transaction so callers see its updated
			// state.
			storageMapping.cloudStorage = updateResult.cloudStorage;
		}
		both.addAll(storageMappings);
		
		for (Storage s : sList) {
			UpdateResult updateResult = transactionalInternalUpdate(getCloudRegion().getRegion(), null, s);
			// Only volumes that ended up with a record are reported.
			if (updateResult.cloudStorage != null) {
				onlyAws.add(new UpdateAllResult.StorageMapping(updateResult.stroage, updateResult.cloudStorage));
			}
			getLogger().debug("AWS : volumeId=" + s.getStorageId());
		}
		
		for (CloudStorageDao cs : csList) {
			UpdateResult updateResult = transactionalInternalUpdate(getCloudRegion().getRegion(), cs, null);
			// A null record means it was deleted during sync and is left out of the result.
			if (updateResult.cloudStorage != null) {
				onlyCloud.add(updateResult.cloudStorage);
			}
		}
		getLogger().debug("exit updateAll()");
		return new UpdateAllResult(both, onlyAws, onlyCloud);
	}

	/**
	 * Unattached volumes are skipped. The instance operator's flags are all set false before
	 * reading the instance; any CloudManagerFault from the lookup or from addDiskInfo is logged
	 * and swallowed here, so internalUpdate's error notification never sees it.
	 */
	private void addStorageRelation(String region, CloudStorageDao cloudStorageDao, Storage storage) throws CloudManagerFault, InvalidRole {
		if (storage.getStorageAttachment() == null) {
			return;
		}
		try {
			IInstanceOperator operator = getResourceOperator(IInstanceOperator.class);
			operator.setFlags(false, false, false);
			CloudInstance cloudInstance = operator.getInstance(storage.getStorageAttachment().getInstanceId());
			addDiskInfo(cloudInstance, cloudStorageDao, storage);
		} catch (CloudManagerFault e) {
			Logger logger = Logger.getLogger(this.getClass());
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Finds the node's disk entry whose description is "storageId=" plus the volume id and, only
	 * if none exists, appends a new entry and saves the node. The record is then linked to the
	 * node unless it already carries a facility id.
	 */
	private void addDiskInfo(CloudInstance cloudInstance, CloudStorageDao cloudStorageDao, Storage storage) throws CloudManagerFault {
		assert(storage.getStorageAttachment() != null);
		
		if (cloudInstance.getFacilityId() == null) {
			// リポジトリ未登録の場合更新は行わない
			return;
		}
		
		RepositoryControllerBean bean = RepositoryControllerBeanWrapper.bean();
		NodeInfo nodeInfo;
		try {
			// Repository lookup failures are rethrown as HINEMOS_MANAGER_ERROR faults.
			nodeInfo = bean.getNode(cloudInstance.getFacilityId());
		} catch (FacilityNotFound | HinemosUnknown e) {
			throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
		}
		NodeDiskInfo nodeDiskInfo = null;
		
		// disk情報の検索
		for (NodeDiskInfo di: nodeInfo.getNodeDiskInfo()) {
			// This description string is the only link between a disk entry and a volume;
			// removeDiskInfo matches on the same format.
			if (("storageId=" + storage.getStorageId()).equals(di.getDeviceDescription())) {
				nodeDiskInfo = di;
				break;
			}
		}
		
		if (nodeDiskInfo == null) {
			nodeDiskInfo = new NodeDiskInfo();
			nodeDiskInfo.setDeviceType("disk");
			nodeDiskInfo.setDeviceName(storage.getStorageAttachment().getDevice());
			Set<Integer> indexs = new HashSet<>();
			for (NodeDiskInfo temp: nodeInfo.getNodeDiskInfo()) {
				indexs.add(temp.getDeviceIndex());
			}
			// Picks the lowest index not in use; for existing indexes {0, 1, 3} the new disk gets
			// 2.
			for (int i = 0; i < Integer.MAX_VALUE; i++) {
				if (!indexs.contains(i)) {
					nodeDiskInfo.setDeviceIndex(i);
					break;
				}
			}
			nodeDiskInfo.setDeviceSize(storage.getSize());
			nodeDiskInfo.setDeviceSizeUnit("Gib");
			nodeDiskInfo.setDeviceDescription("storageId=" + storage.getStorageId());
			// Falls back to the attachment device name when the record has no storage name.
			nodeDiskInfo.setDeviceDisplayName(cloudStorageDao.getStorageName() == null ?
					storage.getStorageAttachment().getDevice() :
						cloudStorageDao.getStorageName());
			// Builds a new list rather than adding to the one returned by getNodeDiskInfo.
			ArrayList<NodeDiskInfo> disklist = new ArrayList<>(nodeInfo.getNodeDiskInfo());
			disklist.add(nodeDiskInfo);
			nodeInfo.setNodeDiskInfo(disklist);
			
			// The node change is logged only while auto detection is active.
			if (ActionMode.isAutoDetection()) {
				Logger logger = Logger.getLogger(this.getClass());
				logger.info("Change Node, Method=autoRegist"
						+ ", CloudUser=" + getCloudUser().getCloudUserId()
						+ ", FacilityID=" + nodeInfo.getFacilityId()
						+ ", InstanceId=" + cloudInstance.getInstanceId()
						+ ", AddDisk=" + storage.getStorageAttachment().getDevice()
						+ ", StorageId=" + storage.getStorageId());
			}
			
			try {
				bean.modifyNode(nodeInfo);
			} catch (InvalidSetting | InvalidRole | HinemosUnknown e) {
				throw new CloudManagerFault(e.getMessage(), ErrorCode.HINEMOS_MANAGER_ERROR.name(), e);
			}
		}
		
		// A record already tied to a facility keeps its existing link and device fields.
		if (cloudStorageDao.getFacilityId() == null) {
			cloudStorageDao.setDeviceIndex(nodeDiskInfo.getDeviceIndex());
			cloudStorageDao.setDeviceName(nodeDiskInfo.getDeviceName());
			cloudStorageDao.setDeviceType(nodeDiskInfo.getDeviceType());
			cloudStorageDao.setFacilityId(nodeInfo.getFacilityId());
			cloudStorageDao.setRegistStatus(StorageStatus.exist);
		}
	}

	/**
	 * A node missing from the repository is only logged; the four link fields are cleared in
	 * either case, so the record is always unlinked.
	 */
	private void removeStorageRelation(CloudStorageDao cloudStorageDao) throws CloudManagerFault, InvalidRole {
		if (cloudStorageDao.getFacilityId() == null) {
			// リポジトリ未登録の場合更新は行わない
			return;
		}

		try {
			removeDiskInfo(cloudStorageDao.getFacilityId(), cloudStorageDao.getStorageId());
		} catch (FacilityNotFound e) {
			Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
		}
		cloudStorageDao.setFacilityId(null);
		cloudStorageDao.setDeviceIndex(null);
		cloudStorageDao.setDeviceName(null);
		cloudStorageDao.setDeviceType(null);
	}

	/**
	 * Fetches the node, removes the first disk entry described as "storageId=" plus the id, and
	 * saves the node; the loop stops after one match, and a node without a match is not modified.
	 * FacilityNotFound is left for callers, which each decide to ignore or log it.
	 */
	private void removeDiskInfo(String facilityId, String storageId) throws CloudManagerFault, InvalidRole, FacilityNotFound {
		NodeInfo nodeInfo = null;
		try {
			nodeInfo = new RepositoryControllerBean().getNode(facilityId);
		} catch (HinemosUnknown e) {
			throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
		}
		if (nodeInfo != null && nodeInfo.getNodeDiskInfo() != null) {
			for (NodeDiskInfo disk : nodeInfo.getNodeDiskInfo()) {
				if (("storageId=" + storageId).equals(disk.getDeviceDescription())) {
					// The removal is applied to a copy and only handed to the node through
					// setNodeDiskInfo before modifyNode.
					ArrayList<NodeDiskInfo> disklist = new ArrayList<>(nodeInfo.getNodeDiskInfo());
					disklist.remove(disk);
					
					if (ActionMode.isAutoDetection()) {
						IInstanceOperator instanceOperator = getResourceOperator(IInstanceOperator.class);
						CloudInstance cloudInstance = null;
						try {
							// The instance is looked up only for the log line; a failed lookup
							// logs a null instance id.
							cloudInstance = instanceOperator.getInstanceByFacilityId(facilityId);
						} catch (Exception e) {
							Logger.getLogger(this.getClass()).warn(e.toString(), e);
						}
						Logger logger = Logger.getLogger(this.getClass());
						logger.info("Change Node, Method=autoRegist"
							+ ", CloudUser=" + getCloudUser().getCloudUserId()
							+ ", FacilityID=" + nodeInfo.getFacilityId()
							+ ", InstanceId=" + (cloudInstance != null ? cloudInstance.getInstanceId() : null)
							+ ", DelDisk=" + disk.getDeviceName()
							+ ", VolumeId=" + storageId);
					}
					nodeInfo.setNodeDiskInfo(disklist);
					try {
						new RepositoryControllerBean().modifyNode(nodeInfo);
					} catch (InvalidSetting | HinemosUnknown e) {
						throw new CloudManagerFault(e.getMessage(), ErrorCode.HINEMOS_MANAGER_ERROR.name(), e);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * ストレージを指定のインスタンスに接続します。
	 *
	 * @param instanceId インスタンスID
	 * @param storageId ストレージID
	 * @param device 接続先のディスクID（/dev/xvba など。）
	 * @throws CloudManagerFault 何らかのエラーが発生した場合
	 */
	@Override
	public void attachStorage(String instanceId, String storageId, String device) throws CloudManagerFault, InvalidRole {
		// The provider attachment happens before the record check, so a missing record raises
		// NOT_FOUND after the volume is already attached. The fresh provider state is then synced
		// in the current transaction, which adds the node link only when mount is on; the sync
		// result is discarded.
		IResourceManagement rm = getResourceManagement();
		rm.attachStorage(instanceId, storageId, device);
		Storage s = rm.getStorage(storageId);
		CloudStorageDao cloudStorageDao = SessionService.current().getEntityManagerEx().find(CloudStorageDao.class,
				new CloudStoragePK(storageId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		if (cloudStorageDao == null) {
			throw ErrorCode.CLOUDSTORAGE_INVALID_CLOUDSTORAGE_NOT_FOUND.cloudManagerFault(storageId);
		}
		internalUpdate(getCloudRegion().getRegion(), cloudStorageDao, s);
	}

	/**
	 * ストレージをインスタンスから切り離します。（マウント解除）
	 *
	 * @param instanceId インスタンスID
	 * @param storageId ストレージID
	 * @throws CloudManagerFault 何らかのエラーが発生した場合
	 */
	@Override
	public void detachStorage(String instanceId, String storageId) throws CloudManagerFault, InvalidRole {
		// Mirror of attachStorage: after detaching, the re-read volume has no attachment, so with
		// mount on updateStorageRelation removes the node link.
		IResourceManagement rm = getResourceManagement();
		rm.detachStorage(instanceId, storageId);
		Storage after = rm.getStorage(storageId);
		CloudStorageDao cloudStorageDao = SessionService.current().getEntityManagerEx().find(CloudStorageDao.class,
				new CloudStoragePK(storageId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		if (cloudStorageDao == null) {
			throw ErrorCode.CLOUDSTORAGE_INVALID_CLOUDSTORAGE_NOT_FOUND.cloudManagerFault(storageId);
		}
		internalUpdate(getCloudRegion().getRegion(), cloudStorageDao, after);
	}

	/**
	 * ストレージの状態を更新し、ストレージ要素を返します。
	 *
	 * @param storageId ストレージID
	 * @return ストレージ
	 * @throws CloudManagerFault 何らかのエラーが発生した場合
	 */
	@Override
	public CloudStorage getStorage(String storageId) throws CloudManagerFault, InvalidRole {
		// Synchronises this one volume first, so the returned value reflects the provider's
		// current state.
		return updateStorage(storageId).getCloudStorage();
	}

	/**
	 * ストレージの状態を更新し、ストレージ要素をすべて返します。
	 * @return ストレージリスト
	 * @throws CloudManagerFault 何らかのエラーが発生した場合
	 */
	@Override
	public List<CloudStorage> getAllStorage() throws CloudManagerFault, InvalidRole {
		// Runs the full synchronisation and returns the storages gathered in its result.
		return updateAllStorage().getCloudStorages();
	}
	
	@Override
	public CloudStorageBackup getStorageBackup(String storageBackupId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudStorageBackupDao dao = em.find(CloudStorageBackupDao.class, new CloudStorageBackupDao.CloudStorageBackupPK(storageBackupId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		if (dao ==null) {
			throw ErrorCode.CLOUDSTORAGEBACKUP_INVALID_CLOUDSTORAGEBACKUP_NOT_FOUND.cloudManagerFault(storageBackupId);
		}
		
		IResourceManagement rm = getResourceManagement();
		StorageBackup storageBackup = rm.getStorageBackup(storageBackupId);
		if (dao.getRestoreStatus() == CloudStorageBackupDao.RestoreStatus.available && storageBackup == null) {
			dao.setRestoreStatus(CloudStorageBackupDao.RestoreStatus.unavailable);
		}
		return new CloudStorageBackup(dao, storageBackup);
	}
	
	@Override
	public List<CloudStorageBackup> getAllStorageBuckup() throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		Filter filter = new Filter("accountResourceId", new String[]{getCloudUser().getAccountResourceId()});
		Filter filter2 = new Filter("region", new String[]{getCloudRegion().getRegion()});
		List<CloudStorageBackupDao> daos = new ArrayList<>(em.findByFilter(CloudStorageBackupDao.class, filter, filter2));
		List<String> storageBackupIds = new ArrayList<>();
		for (CloudStorageBackupDao backupDao : daos) {
			if (backupDao.getRestoreStatus() == CloudStorageBackupDao.RestoreStatus.available) {
				storageBackupIds.add(backupDao.getStorageBackupId());
			}
		}
		
		Map<String, StorageBackup> snapshotMap = new HashMap<>();

		// クラウドからSnapshotを取得してる
		if (!storageBackupIds.isEmpty()) {
			IResourceManagement rm = getResourceManagement();
			List<StorageBackup> storageBackups = rm.getStorageBackups(storageBackupIds);
			for (StorageBackup storageBackup : storageBackups) {
				snapshotMap.put(storageBackup.getStorageBackupId(), storageBackup);
			}
		}
		
		List<CloudStorageBackup> backups = new ArrayList<>();
		for (CloudStorageBackupDao backupDao : daos) {
			StorageBackup storageBackup = snapshotMap.get(backupDao.getStorageBackupId());
			if (backupDao.getRestoreStatus() == CloudStorageBackupDao.RestoreStatus.available && storageBackup == null) {
				backupDao.setRestoreStatus(CloudStorageBackupDao.RestoreStatus.unavailable);
			}
			backups.add(new CloudStorageBackup(backupDao, storageBackup));
		}
		return backups;
	}
	
	@Override
	@Transactional(TransactionType.Supported)
	public List<Snapshot> getSnapshotsWithFilter(List<Filter> filters) throws CloudManagerFault, InvalidRole {
		IResourceManagement rm = getResourceManagement();
		// Pass-through to the provider; no database records are read or written.
		return rm.getSnapshotsWithFilter(filters);
	}

	@Override
	public void updateAllStorageBackup() throws CloudManagerFault, InvalidRole {
		// Called for its side effect of marking missing backups unavailable; the returned list is
		// discarded.
		getAllStorageBuckup();
	}
	
	@Override
	public List<CloudStorageBackup> getStorageBuckupsByStorageId(String storageId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		Query query = em.createQuery("SELECT b FROM CloudStorageBackupDao b"
				+ " WHERE b.backupedData.storageId = :storageId");
		query.setParameter("storageId", storageId);
		List<CloudStorageBackupDao> daos = query.getResultList();
		if (daos.isEmpty()) {
			// No provider call is made when no record matches.
			return Collections.emptyList();
		}
		
		List<CloudStorageBackup> backups = new ArrayList<>();
		List<String> backupIds = new ArrayList<>();
		for (CloudStorageBackupDao dao : daos) {
			backupIds.add(dao.getStorageBackupId());
		}
		
		List<StorageBackup> cloudBackups = getResourceManagement().getStorageBackups(backupIds);
		
		List<CloudStorageBackupDao> tempBackupDaos = new ArrayList<>(daos);
		List<StorageBackup> tempBackups = new ArrayList<>(cloudBackups);
		
		for (Iterator<CloudStorageBackupDao> i = tempBackupDaos.iterator(); i.hasNext();) {
			CloudStorageBackupDao dao = i.next();
			for (Iterator<StorageBackup> j = tempBackups.iterator(); j.hasNext();) {
				StorageBackup backup = j.next();
				if (backup.getStorageBackupId().equals(dao.getStorageBackupId())) {
					backups.add(new CloudStorageBackup(dao, backup));
					// Removing both sides keeps each record and snapshot in at most one pair and
					// leaves the unmatched records for the loop below.
					i.remove();
					j.remove();
					break;
				}
			}
		}
		
		for (CloudStorageBackupDao dao : tempBackupDaos) {
			// Records with no snapshot from the provider are downgraded but not included in the
			// returned list.
			if (dao.getRestoreStatus() == CloudStorageBackupDao.RestoreStatus.available) {
				dao.setRestoreStatus(CloudStorageBackupDao.RestoreStatus.unavailable);
			}
		}
		
		return backups;
	}
}
