/*
 * Keeps cloud instances and instance backups in step across the provider API
 * (IResourceManagement), the local database (CloudInstanceDao and CloudInstanceBackupDao) and the
 * node repository. Create and restore ask the provider for an instance and persist an unregistered
 * dao. They then create or rewrite a repository node, mark the dao registered, attach the node to
 * account, region and zone scopes, refresh storages and start state monitoring. Reconciliation
 * pairs provider instances with stored daos and passes each pair to internalUpdate, whose update,
 * regist and relation flags decide what is created, registered or marked deleted. A static counter
 * per account-resource/region pair tells reconciliation when createCloudInstanceDao is running for
 * that pair, so it skips creating daos meanwhile.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.ErrorCode;
import com.albelor.cloud.Filter;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.MessagesHolder;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceBackupRequest2;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.LoadBalancer;
import com.albelor.cloud.bean.NodeDetail;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.RestoreStatus;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Tag;
import com.albelor.cloud.commons.CloudPropertyConstants;
import com.albelor.cloud.commons.Objects;
import com.albelor.cloud.dao.CloudInstanceBackupDao;
import com.albelor.cloud.dao.CloudInstanceDao;
import com.albelor.cloud.factory.monitors.InstanceMonitorService;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.persistence.TransactionException;
import com.albelor.cloud.persistence.Transactional;
import com.albelor.cloud.util.AccountResourceUtil;
import com.albelor.cloud.util.CloudMessageUtil;
import com.albelor.cloud.util.HinemosUtil;
import com.albelor.cloud.util.RepositoryControllerBeanWrapper;
import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidSetting;
import com.albelor.fault.UsedFacility;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.bean.NodeVariableInfo;
import com.albelor.repository.session.RepositoryControllerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityExistsException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * クラウドインスタンスをオペレートするクラス。
 *
 */
@Transactional
public class InstanceOperator extends ResourceOperatorBase implements IInstanceOperator {
	
	/**
	 * Defaults come from properties compared with "on"; the three-argument constructor and
	 * setFlags overwrite them per object. update lets reconciliation create and refresh daos,
	 * regist lets it add or delete repository nodes, and relation lets it assign nodes to scopes
	 * listed in an instance tag.
	 */
	private boolean update = CloudPropertyConstants.autoupdate_instance.match("on");
	private boolean regist = CloudPropertyConstants.autoregist_instance.match("on");
	private boolean relation = CloudPropertyConstants.autoregist_scope_relation.match("on");
	
	/**
	 * Holds one CriticalPoint per key, created on first use and never removed. The keys are
	 * account-resource/region Objects pairs.
	 * HashMap is not thread-safe, so all access goes through the synchronized getter.
	 */
	private static Map<Object, CriticalPoint> criticalPointMap = new HashMap<>();
	
	/**
	 * Creates the counter lazily under the class lock, so two threads asking for the same key get
	 * one shared CriticalPoint. Sharing depends on the key's equals and hashCode: each caller
	 * builds a new Objects pair, and only keys that compare equal reach the same counter.
	 */
	private static synchronized CriticalPoint getCriticalPoint(Object key) {
		CriticalPoint cp = criticalPointMap.get(key);
		if (cp == null) {
			cp = new CriticalPoint();
			criticalPointMap.put(key, cp);
		}
		return cp;
	}
	
	/**
	 * Counts callers currently inside createCloudInstanceDao for one key; isEntering is true while
	 * at least one is inside. The counter is atomic, so enter and leave need no lock beyond the
	 * map lookup.
	 */
	private static class CriticalPoint {
		private AtomicInteger syncCount = new AtomicInteger();
		
		public void enter() {
			syncCount.incrementAndGet();
		}
		public void leave() {
			syncCount.decrementAndGet();
		}
		public boolean isEntering() {
			return syncCount.get() != 0;
		}
	}
	
	/**
	 * コンストラクタ。
	 */
	public InstanceOperator() throws CloudManagerFault {
	}
	
	/**
	 * コンストラクタ。
	 */
	public InstanceOperator(boolean upate, boolean regist, boolean relation) throws CloudManagerFault {
		// The first parameter is spelled upate but sets the update flag.
		this.update = upate;
		this.regist = regist;
		this.relation = relation;
	}
	
	/**
	 * 指定されたパラメータでインスタンスを生成する。
	 *
	 * @param request	インスタンス作成要求
	 * @return	作成したクラウドインスタンス
	 *
	 **/
	@Override
	public CloudInstance createInstance(CreateInstanceRequest request) throws CloudManagerFault, InvalidRole {
		// A plain create has no template, so null is passed as the template id. The agent is
		// registered asynchronously only when createCloudInstance produced a facility id.
		CloudInstance instance = internalCreateInstance(request.getNodeDetail(), request.getFlavor(), request.getImageId(), request.getZone(), request.getInstanceDetail(), null, request.getTags());
		if (instance.getFacilityId() != null) {
			RegistAgent.asyncRegistAgent(instance.getFacilityId());
		}
		return instance;
	}
	
	@Override
	public CloudInstance createInstanceByTemplate(CreateInstanceByTemplateRequest request) throws CloudManagerFault, InvalidRole {
		// The template supplies the image id and, later, the launch job and the account resource
		// under which that job runs.
		ITemplateOperator templateOperator = getResourceOperator(ITemplateOperator.class);
		CloudTemplate ct = templateOperator.findTemplate(request.getTemplateId());
		
		CloudInstance ci = internalCreateInstance(request.getNodeDetail(), request.getFlavor(), ct.getImageId(), request.getZone(), request.getInstanceDetail(), ct.getTemplateId(), request.getTags());
		// The launch job runs only for a non-null, non-empty launch job id. Its listener registers
		// the agent synchronously for the node when the job event fires, and null fills the second
		// listener slot.
		if (ct.getLaunchJobId() != null && !ct.getLaunchJobId().equals("")) {
			TemplateJobUtil.asyncExecute(ci.getFacilityId(), ct.getAccountResourceId(), ct.getLaunchJobId(), request.getArguments(), new TemplateJobUtil.JobEventListener() {
				@Override
				public void jobEventOccurerd(String facilityId, String jobunitId, String jobId) throws Exception {
					RegistAgent.registAgent(facilityId);
				}
			}, null);
		}
		return ci;
	}
	
	/**
	 * 起動済みインスタンスのバックアップイメージを作成する。
	 *
	 * @param request	バックアップ作成要求（名前、インスタンスID、説明、再起動有無、ボリュームの取得有無）
	 *
	 * @return 作成処理開始時点で得られるイメージ
	 */
	@Override
	public CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request) throws CloudManagerFault, InvalidRole {
		// The boolean withVolumes is turned into a storage id list. true becomes null and false
		// becomes an empty list, so createInstanceBackup2 can tell "volumes requested" apart from
		// "no volumes". The other fields are copied unchanged.
		CreateInstanceBackupRequest2 request2 = new CreateInstanceBackupRequest2();
		request2.setName(request.getName());
		request2.setInstanceId(request.getInstanceId());
		request2.setDescription(request.getDescription());
		request2.setNoReboot(request.getNoReboot());
		request2.setStorageIds(request.getWithVolumes() ? null : Collections.<String>emptyList());
		request2.setDetail(request.getDetail());

		return createInstanceBackup2(request2);
	}
	
	/**
	 * 起動済みインスタンスのバックアップイメージを作成する。
	 *
	 * @param request	バックアップ作成要求（名前、インスタンスID、説明、再起動有無、対象ストレージID）
	 *
	 * @return 作成処理開始時点で得られるイメージ
	 */
	@Override
	public CloudInstanceBackup createInstanceBackup2(CreateInstanceBackupRequest2 request) throws CloudManagerFault, InvalidRole {
		IResourceManagement rm = getResourceManagement();
		// getInstance goes through updateInstance, so it reconciles the instance first and throws
		// CLOUDINSTANCE_NOT_FOUND when no dao results.
		CloudInstance instance = getInstance(request.getInstanceId());
		
		// バックアップ元ノードの情報を取得
		NodeInfo nodeInfo = null;
		try {
			// The node is read before the provider call, so a missing node fails with
			// CLOUDINSTANCEBACKUP_NOT_FOUND_NODE before any backup is started at the provider.
			nodeInfo = new RepositoryControllerBean().getNode(instance.getFacilityId());
		} catch (FacilityNotFound e) {
			throw ErrorCode.CLOUDINSTANCEBACKUP_NOT_FOUND_NODE.cloudManagerFault(request.getInstanceId());
		} catch (HinemosUnknown e) {
			throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
		}
		IResourceManagement.InstanceBackup instanceBackup = rm.createInstanceBackup(request.getInstanceId(), request.getName(), request.getDescription(), request.getNoReboot(), request.getStorageIds(), request.getDetail());
		
		// The row is keyed by backup id, region and account resource, the same triple that
		// restoreInstance, getInstanceBackup and removeInstanceBackup use to find it.
		CloudInstanceBackupDao dao = new CloudInstanceBackupDao();
		dao.setInstanceBackupId(instanceBackup.getInstanceBackupId());
		dao.setCloudServiceId(getAccountResource().getCloudServiceId());
		dao.setRegion(getCloudRegion().getRegion());
		dao.setAccountResourceId(getAccountResource().getAccountResourceId());
		dao.setName(request.getName());
		dao.setCloudUserId(getCloudUser().getCloudUserId());
		dao.setDescription(request.getDescription());
		// Converts between two enums by constant name, so both must define available.
		dao.setRestoreStatus(CloudInstanceBackupDao.RestoreStatus.valueOf(RestoreStatus.available.name()));
		// Snapshots the source node's facility id, name, description and node name plus the
		// instance id. restoreInstance rebuilds a NodeDetail from this snapshot, and
		// getInstanceBackupByInstanceId queries on its instanceId.
		CloudInstanceBackupDao.BackupedData backup = new CloudInstanceBackupDao.BackupedData();
		backup.setFacilityId(nodeInfo.getFacilityId());
		backup.setFacilityName(nodeInfo.getFacilityName());
		backup.setFacilityDescription(nodeInfo.getDescription());
		backup.setNodeName(nodeInfo.getNodeName());
		backup.setInstanceId(instance.getInstanceId());
		dao.setBackupedData(backup);
		
		// The row is persisted in the caller's transaction; the returned object pairs it with the
		// provider's backup as seen when creation starts.
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		em.persist(dao);
		return new CloudInstanceBackup(dao, instanceBackup);
	}
	
	/**
	 * Shared by both create paths. The provider names the instance after the facility name, and
	 * the dao is persisted as unregistered. createCloudInstance then links or creates the node and
	 * sets the dao to registered before monitoring starts.
	 */
	protected CloudInstance internalCreateInstance(
			NodeDetail nodeDetail,
			String flavor, String imageId, String zone, String instanceDetail, String templateId, List<Tag> tags) throws CloudManagerFault, InvalidRole {
		IResourceManagement.Instance instance = getResourceManagement().createInstance(nodeDetail.getFacilityName(), flavor, imageId, zone, instanceDetail, tags);
		CloudInstanceDao dao = createCloudInstanceDao(instance, templateId);
		
		CloudInstance cloudInstance = createCloudInstance(nodeDetail, dao, instance);
		
		InstanceMonitorService monitorService = InstanceMonitorService.getSingleton();
		// The monitor watches for running, terminated or stopped. The boolean passed here is true,
		// while the start and stop paths pass false.
		monitorService.startMonitor(
				instance.getInstanceId(),
				cloudInstance.getFacilityId(),
				SessionService.current().getContext(),
				getCloudService(),
				getCloudRegion(),
				getCloudUser(),
				true,
				InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);
		return cloudInstance;
	}
	
	@Override
	public CloudInstance restoreInstance(RestoreInstanceRequest request) throws CloudManagerFault, InvalidRole, InvalidRole {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		// The backup is looked up with the same key triple that createInstanceBackup2 stored; a
		// miss throws before any provider call.
		CloudInstanceBackupDao backup = em.find(CloudInstanceBackupDao.class,
				new CloudInstanceBackupDao.CloudInstanceBackupPK(
						request.getInstanceBackupId(),
						getCloudRegion().getRegion(),
						getCloudUser().getAccountResourceId()));
		if (backup == null) {
			throw ErrorCode.CLOUDINSTANCEBACKUP_NOT_FOUND_NODE.cloudManagerFault(request.getInstanceBackupId());
		}
		
		// The default NodeDetail comes from the backup snapshot, with replaceNode TRUE so the
		// restored instance takes over the old node. Each non-null field of the request's
		// NodeDetail overrides one default. Example: a request that sets only facilityName "web2"
		// keeps the stored facility id, description and node name, renames to web2 and still
		// replaces.
		NodeDetail nodeDetail = new NodeDetail();
		nodeDetail.setFacilityId(backup.getBackupedData().getFacilityId());
		nodeDetail.setFacilityName(backup.getBackupedData().getFacilityName());
		nodeDetail.setDescription(backup.getBackupedData().getFacilityDescription());
		nodeDetail.setNodeName(backup.getBackupedData().getNodeName());
		nodeDetail.setReplaceNode(Boolean.TRUE);
		
		if (request.getNodeDetail() != null) {
			if (request.getNodeDetail().getFacilityId() != null)
				nodeDetail.setFacilityId(request.getNodeDetail().getFacilityId());
			if (request.getNodeDetail().getFacilityName() != null)
				nodeDetail.setFacilityName(request.getNodeDetail().getFacilityName());
			if (request.getNodeDetail().getDescription() != null)
				nodeDetail.setDescription(request.getNodeDetail().getDescription());
			if (request.getNodeDetail().getNodeName() != null)
				nodeDetail.setNodeName(request.getNodeDetail().getNodeName());
			if (request.getNodeDetail().getReplaceNode() != null)
				nodeDetail.setReplaceNode(request.getNodeDetail().getReplaceNode());
		}
		
		// The restored instance is named after the merged facility name, not the one stored in the
		// backup.
		IResourceManagement.Instance instance = getResourceManagement().restoreInstance(request.getInstanceBackupId(), nodeDetail.getFacilityName(), request.getFlavor(), request.getZone(), request.getInstanceDetail(), request.getTags());
		
		// Restored instances carry no template id, so start and stop cannot fall back to a
		// template job for them.
		CloudInstanceDao dao = createCloudInstanceDao(instance, null);
		
		CloudInstance cloudInstance = createCloudInstance(nodeDetail, dao, instance);
		
		InstanceMonitorService monitorService = InstanceMonitorService.getSingleton();
		monitorService.startMonitor(
				instance.getInstanceId(),
				cloudInstance.getFacilityId(),
				SessionService.current().getContext(),
				getCloudService(),
				getCloudRegion(),
				getCloudUser(),
				true,
				InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);
		
		return cloudInstance;
	}
	
	/**
	 * Links a dao to a repository node and returns the combined view. With replaceNode TRUE, any
	 * dao already tied to the facility id is unlinked and the existing node is rewritten for the
	 * new instance. Otherwise a new node is added. Afterwards the dao is set to registered, zone
	 * scopes are adjusted, storages of attached block devices are refreshed, and tag scopes are
	 * assigned when relation is on.
	 */
	private CloudInstance createCloudInstance(NodeDetail nodeDetail, CloudInstanceDao dao, IResourceManagement.Instance instance) throws CloudManagerFault, InvalidRole {
		NodeInfo nodeInfo = null;
		
		RepositoryControllerBean repositoryControllerBean = RepositoryControllerBeanWrapper.bean();
		
		String beforeZoneScopeId = null;
		if (Boolean.TRUE.equals(nodeDetail.getReplaceNode())) {
			// 変更の前にScopeを覚えておく
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			// Daos are found by facility id alone, across every account and region, so any
			// instance that previously held this node is unlinked.
			List<CloudInstanceDao> cloudInstanceDaos = em.findByFilter(CloudInstanceDao.class,
					new Filter("facilityId", nodeDetail.getFacilityId()));
			for (CloudInstanceDao cloudInstanceDao: cloudInstanceDaos) {
				// Instance ID　と　FacilityIdの関連を解除して
				unrelateNode(cloudInstanceDao);
				// With several matching daos, only the last one's zone scope id is kept for the
				// release step below.
				beforeZoneScopeId =
						AccountResourceUtil.createAccountResourceZoneId(cloudInstanceDao.getAccountResourceId(), cloudInstanceDao.getZone());
			}
			
			try {
				// When replacing, a missing node is reported as HINEMOS_MANAGER_ERROR, not as a
				// not-found fault.
				nodeInfo = repositoryControllerBean.getNode(nodeDetail.getFacilityId());
			} catch (FacilityNotFound e) {
				throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
			} catch (HinemosUnknown e) {
				throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
			}
			
			// Rewrites the existing node with the new platform, cloud ids, instance id, region and
			// zone while keeping its facility id.
			HinemosUtil.resetNodeInfo(nodeInfo,
					nodeDetail.getFacilityName(), instance.getPlatform().label(), getCloudService().getCloudTypeId(), nodeDetail.getNodeName(), nodeDetail.getDescription(), "Resource", getCloudService().getCloudServiceId(), getAccountResource().getAccountResourceId(),
					instance.getResourceType(),
					instance.getInstanceId(),
					getCloudRegion().getRegion(), instance.getZone());
			
			// When the provider reports no IP address, the fixed fallback address is stored;
			// updateCloudInstanceDao later compares against the same literal.
			String ipAddress = instance.getIpAddress();
			if (ipAddress != null) {
				nodeInfo.setIpAddressV4(ipAddress);
			} else {
				nodeInfo.setIpAddressV4("123.123.123.123");
			}
			
			// setCompleted runs only after modifyNode returns, so when modifyNode throws, the
			// notifier is closed without being marked completed.
			try (ModifiedEventNotifier<NodeInfo> notifier = new ModifiedEventNotifier<NodeInfo>("Node_Instance_Modify", NodeInfo.class, nodeInfo)) {
				try {
					repositoryControllerBean.modifyNode(nodeInfo);
					notifier.setCompleted();
				} catch (InvalidSetting | HinemosUnknown e) {
					throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
				}
			}
		}
		
		// nodeInfo is still null only when replaceNode is not TRUE, because the replace branch
		// either assigns it or throws.
		if (nodeInfo == null) {
			// Nodeの生成
			nodeInfo = HinemosUtil.createNodeInfo(
					nodeDetail.getFacilityId(),
					nodeDetail.getFacilityName(), instance.getPlatform().label(), getCloudService().getCloudTypeId(), nodeDetail.getNodeName(), nodeDetail.getDescription(), "Resource", getCloudService().getCloudServiceId(), getAccountResource().getAccountResourceId(),
					instance.getResourceType(),
					instance.getInstanceId(), getCloudRegion().getRegion(), instance.getZone(),
					getCloudUser().getRoleId(),
					new NodeVariableInfo[]{});
			String ipAddress = instance.getIpAddress();
			if (ipAddress != null) {
				nodeInfo.setIpAddressV4(ipAddress);
			} else {
				nodeInfo.setIpAddressV4("123.123.123.123");
			}
			
			// A duplicate facility becomes CLOUDINSTANCE_DUPLICATE_NODE, one of the two codes that
			// internalUpdate reports and swallows instead of rethrowing.
			try (AddedEventNotifier<NodeInfo> notifier = new AddedEventNotifier<NodeInfo>("Node_Instance_Add", NodeInfo.class, nodeInfo)) {
				try {
					repositoryControllerBean.addNode(nodeInfo);
					notifier.setCompleted();
				} catch (FacilityDuplicate e) {
					throw ErrorCode.CLOUDINSTANCE_DUPLICATE_NODE.cloudManagerFault(dao.getAccountResourceId(), dao.getInstanceId(), nodeDetail.getFacilityId());
				} catch (InvalidSetting | HinemosUnknown e) {
					throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
				}
			}
		}
		// The dao is a managed entity (persisted or found earlier in this transaction), so these
		// changes are written with it.
		dao.setFacilityId(nodeDetail.getFacilityId());
		dao.setRegistStatus(CloudInstanceDao.InstanceStatus.registered);
		
		try {
			// Example: the old dao was in zone z1 and the new instance is in z2 under the same
			// account resource. The ids differ, so the node leaves the z1 scope before attachScope
			// adds it to z2. With equal ids the release is skipped.
			if (beforeZoneScopeId != null && !beforeZoneScopeId.equals(AccountResourceUtil.createAccountResourceZoneId(dao.getAccountResourceId(), dao.getZone()))) {
				// 変更後のZoneと同じでない場合に前のScopeから削除
				repositoryControllerBean.releaseNodeScope(beforeZoneScopeId, new String[]{nodeDetail.getFacilityId()});
			}
			
			// Scope に追加
			AccountResourceUtil.attachScope(
					repositoryControllerBean,
					getCloudUser().getAccountResourceId(),
					getAccountResource().getAccountResourceName(),
					getCloudRegion().getRegion(),
					getCloudRegion().getRegionName(),
					instance.getZone(),
					nodeDetail.getFacilityId(),
					getCloudUser().getRoleId(),
					new MessagesHolder("com.albelor.cloud.messages"));
		} catch (InvalidSetting | HinemosUnknown | FacilityDuplicate e) {
			throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
		}
		
		// All three storage flags are switched on before each attached storage is refreshed, so
		// the storage operator may create or update its records for them.
		IStorageOperator strageOperator = getResourceOperator(IStorageOperator.class);
		strageOperator.setFlags(true, true, true); // storageの更新
		for (IResourceManagement.Instance.BlockDeviceMapping bd: instance.getBlockDeviceMappings()) {
			strageOperator.updateStorage(bd.getStorageId());
		}
		
		// Tag-based scope assignment is optional and governed by the relation flag.
		if (relation) {
			relateExistedScope(dao.getFacilityId(), instance);
		}
		// The result combines the dao, the cloud type, the provider instance and the node's
		// facility name.
		return new CloudInstance(dao, getCloudService().getCloudTypeId(), instance, nodeInfo.getFacilityName());
	}
	
	/**
	 * インスタンスを削除する。
	 *
	 * @param instanceId	インスタンスID
	 */
	@Override
	public void removeInstance(String instanceId) throws CloudManagerFault {
		// The row is looked up by instance id, region and account resource.
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceDao dao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
				instanceId,
				getCloudRegion().getRegion(),
				getCloudUser().getAccountResourceId()));
		if (dao == null) { // CloudManagerが管理権限があるクラウドユーザのインスタンスではない
			try {
				// With no row, the provider delete is still attempted and any exception from it is
				// discarded; not found is then thrown regardless.
				getResourceManagement().deleteInstance(instanceId);
			} catch (Exception e) {
				// NO-OP 
			}
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND.cloudManagerFault(instanceId);
		} else {
			// A row already marked deleted makes the call fail with a bare CloudManagerFault
			// before anything else is done.
			if (dao.getRegistStatus() == CloudInstanceDao.InstanceStatus.deleted)
				throw new CloudManagerFault();
			
			// Only unregistered and registered rows trigger a provider delete; any other status
			// just drops the row.
			switch (dao.getRegistStatus()) {
			case unregistered:
			case registered:
				getResourceManagement().deleteInstance(instanceId);
				break;
			default:
				break;
			}
		}
		
		// The facility id is read before em.remove so the node can still be deleted afterwards.
		String facilityId = dao.getFacilityId();
		em.remove(dao);
		
		// Node deletion errors are logged, UsedFacility as a warning and others as errors, and are
		// not rethrown, so the row removal stands.
		if (facilityId != null) {
			try {
				RepositoryControllerBeanWrapper.bean().deleteNode(facilityId);
			} catch (UsedFacility e) {
				getLogger().warn(e.getMessage(), e);
			} catch (Exception e) {
				getLogger().error(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public InstanceStateChange startInstance(StartInstanceRequest request) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		// The instance must have a row under the current region and account resource; otherwise
		// start fails before the provider is called.
		CloudInstanceDao instanceDao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
				request.getInstanceId(),
				getCloudRegion().getRegion(),
				getCloudUser().getAccountResourceId()));
		
		if (instanceDao == null) {
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND.cloudManagerFault(request.getInstanceId());
		}
		
		// The provider start happens before any job is considered, so the job runs against an
		// instance that is already starting.
		InstanceStateChange instanceStateChange = internalStartInstance(instanceDao);
		
		if (request.getRunJobFlg() && instanceDao.getFacilityId() != null) {
			// An explicit job id wins; otherwise the template's start job is used when the row has
			// a template; otherwise no job runs. Example: no request job and template T with start
			// job J runs J asynchronously, and the agent is looked up when its event fires.
			String jobId = request.getJobId() != null ? request.getJobId()
					:  (instanceDao.getTemplateId() != null ? getResourceOperator(ITemplateOperator.class).findTemplate(instanceDao.getTemplateId()).getStartJobId() : null);
			
			if (jobId != null) {
				TemplateJobUtil.asyncExecute(instanceDao.getFacilityId(), instanceDao.getAccountResourceId(), jobId, request.getArguments(), new TemplateJobUtil.JobEventListener() {
					@Override
					public void jobEventOccurerd(String facilityId, String jobunitId, String jobId) throws Exception {
						RegistAgent.findAgent(facilityId);
					}
				}, null);
			}
			// Both branches return the provider's state change; the job's outcome does not affect
			// it.
			return instanceStateChange;
		} else {
			return instanceStateChange;
		}
	}
	
	/**
	 * Starts the instance at the provider; monitoring starts only when the row is linked to a
	 * node, because the monitor takes its facility id.
	 */
	private InstanceStateChange internalStartInstance(CloudInstanceDao instanceDao) throws CloudManagerFault {
		InstanceStateChange changed = getResourceManagement().startInstance(instanceDao.getInstanceId());
		
		if (instanceDao.getFacilityId() != null) {
			InstanceMonitorService monitorService = InstanceMonitorService.getSingleton();
			monitorService.startMonitor(
					instanceDao.getInstanceId(),
					instanceDao.getFacilityId(),
					SessionService.current().getContext(),
					getCloudService(),
					getCloudRegion(),
					getCloudUser(),
					false,
					InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);
		}
		
		return changed;
	}
	
	@Override
	public InstanceStateChange stopInstance(StopInstanceRequest request) throws CloudManagerFault {
		IResourceManagement rm = getResourceManagement();
		
		// The provider's current state is checked first, so stopping anything not running fails
		// with CLOUDINSTANCE_NOT_RUNNING before the database is read.
		IResourceManagement.Instance instance = rm.getInstance(request.getInstanceId());
		if (InstanceStateKind.running != instance.getState()) {
			throw ErrorCode.CLOUDINSTANCE_NOT_RUNNING.cloudManagerFault(request.getInstanceId());
		}
		
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceDao instanceDao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
				request.getInstanceId(),
				getCloudRegion().getRegion(),
				getCloudUser().getAccountResourceId()));
		if (instanceDao == null) {
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND.cloudManagerFault(request.getInstanceId());
		}
		
		// Job selection matches startInstance but uses the template's stop job.
		if (request.getRunJobFlg() && instanceDao.getFacilityId() != null) {
			String jobId = request.getJobId() != null ? request.getJobId() : (instanceDao.getTemplateId() != null ? getResourceOperator(ITemplateOperator.class).findTemplate(instanceDao.getTemplateId()).getStopJobId() : null);
			if (jobId != null) {
				// The stop listener fills the second listener slot, so internalStopInstance runs
				// from the job's event and not here.
				TemplateJobUtil.asyncExecute(instanceDao.getFacilityId(), instanceDao.getAccountResourceId(), jobId, request.getArguments(),
						null,
						new TemplateJobUtil.JobEventListener() {
					@Override
					public void jobEventOccurerd(String facilityId, String jobunitId, String jobId) throws Exception {
						internalStopInstance(instanceDao);
					}
				});
			} else {
				// With the flag set but no job found, the stop runs at once as it does without the
				// flag.
				return internalStopInstance(instanceDao);
			}
			// While the job is pending, the returned change has previous and current state both
			// equal to the state read above, which is running.
			InstanceStateKind state = instance.getState();
			InstanceStateChange change = new InstanceStateChange();
			change.setInstanceId(request.getInstanceId());
			change.setCurrentState(state);
			change.setPreviousState(state);
			return change;
		} else {
			return internalStopInstance(instanceDao);
		}
	}
	
	/**
	 * Stops at the provider; as with start, monitoring begins only for rows linked to a node.
	 */
	private InstanceStateChange internalStopInstance(CloudInstanceDao instanceDao) throws CloudManagerFault {
		InstanceStateChange changed = getResourceManagement().stopInstance(instanceDao.getInstanceId());
		
		if (instanceDao.getFacilityId() != null) {
			InstanceMonitorService monitorService = InstanceMonitorService.getSingleton();
			monitorService.startMonitor(instanceDao.getInstanceId(), instanceDao.getFacilityId(), SessionService.current().getContext(), getCloudService(), getCloudRegion(), getCloudUser(), false,
					InstanceStateKind.running, InstanceStateKind.terminated, InstanceStateKind.stopped);
		}
		
		return changed;
	}
	
	/**
	 * 指定されたインスタンスの情報を更新する。
	 *
	 * @param instanceId	インスタンスID
	 * @return 更新されたインスタンス
	 */
	@Override
	public UpdateResult updateInstance(String instanceId) throws CloudManagerFault, InvalidRole {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceDao cloudInstanceDao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
				instanceId,
				getCloudRegion().getRegion(),
				getCloudUser().getAccountResourceId()));
		IResourceManagement.Instance instance = null;
		// The provider is queried unless the row is already marked deleted. A missing row still
		// triggers the query, so cloud-only instances can be picked up.
		if (cloudInstanceDao == null || cloudInstanceDao.getRegistStatus() != CloudInstanceDao.InstanceStatus.deleted) {
			instance = getResourceManagement().getInstance(instanceId);
			// Instances shutting down or terminated count as absent. Example: a terminated
			// instance with a registered row sends internalUpdate down the "instance not exists"
			// branch.
			if (InstanceStateKind.shutting_down.equals(instance.getState()) || InstanceStateKind.terminated.equals(instance.getState())) {
				instance = null;
			}
		}
		
		// Here the in-progress flag is keyed by the account-resource/region pair.
		UpdateResult result = internalUpdate(cloudInstanceDao, instance, getCriticalPoint(new Objects(getCloudUser().getAccountResourceId(), getCloudRegion().getRegion())).isEntering());
		
		return result;
	}
	
	/**
	 * Wraps internalUpdate in a new transaction per call, so one failing instance does not roll
	 * back the others in updateAllInstance. On CloudManagerFault, complete is skipped, a
	 * notification is sent and null is returned.
	 */
	protected UpdateResult transactionalInternalUpdate(CloudInstanceDao cloudInstanceDao, IResourceManagement.Instance instance, boolean entering) throws CloudManagerFault, InvalidRole {
		UpdateResult result = null;
		try (PersistenceUtil.TransactionScope scope = new PersistenceUtil.TransactionScope(
				Transactional.TransactionType.RequiredNew)) {
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			if (cloudInstanceDao != null) {
				// The dao came from the outer entity manager, so it is re-read by id inside the
				// new transaction; the result is null when the row no longer exists.
				cloudInstanceDao = em.find(CloudInstanceDao.class, cloudInstanceDao.getId());
			}
			result = internalUpdate(cloudInstanceDao, instance, entering);
			scope.complete();
		} catch (CloudManagerFault e) {
			// DB 上の情報がない場合はクラウド側の情報で通知する
			CloudMessageUtil.notify_AutoUpadate_Error_InstanceOperator(
					cloudInstanceDao != null ? cloudInstanceDao.getAccountResourceId() : getCloudUser().getAccountResourceId(),
					cloudInstanceDao != null ? cloudInstanceDao.getInstanceId() : instance.getInstanceId(), e);
		}
		return result;
	}
	
	/**
	 * クラウド上のインスタンスと DB 上のインスタンス情報を突き合わせ、登録、更新、削除を行う。
	 */
	protected UpdateResult internalUpdate(CloudInstanceDao cloudInstanceDao, IResourceManagement.Instance instance, boolean entering) throws CloudManagerFault, InvalidRole {
		try {
			if (instance != null) { // Instances of cloud providers
				if (cloudInstanceDao == null) { // There is no CloudInstanceDto
					// A missing row is created only when update is on and no
					// createCloudInstanceDao is running for this account and region. Otherwise the
					// instance stays row-less and the result carries a null dao.
					if (update && !entering) {
						try {
							cloudInstanceDao = createCloudInstanceDao(instance, null);
						} catch (CloudManagerFault e) {
							// Handles a concurrent insert: the existing row is reloaded, and the
							// original fault is rethrown only if it still cannot be found.
							if (ErrorCode.CLOUDINSTANCE_ALREADY_EXIST.match(e)) { // 既に存在する場合は、登録済みのものを取得する。
								EntityManagerEx em = SessionService.current().getEntityManagerEx();
								cloudInstanceDao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
										instance.getInstanceId(),
										getCloudRegion().getRegion(),
										getCloudUser().getAccountResourceId()));
								if (cloudInstanceDao == null) {
									throw e;
								}
							} else {
								throw e;
							}
						}
						// With regist on, a node whose facility id is the instance id is created
						// and linked. Tag scopes follow when relation is on, and the agent is
						// registered asynchronously when linking succeeded.
						if (regist) {
							addNodeRelation(cloudInstanceDao, instance);
							if (relation)
								relateExistedScope(cloudInstanceDao.getFacilityId(), instance);
							if (cloudInstanceDao.getFacilityId() != null)
								RegistAgent.asyncRegistAgent(cloudInstanceDao.getFacilityId());
						}
					}
				} else { // if there is an CloudInstanceDto
					// For an existing row, update refreshes the name and node IP. An unlinked row
					// gets a node when regist is on; a linked row only gets its tag scopes
					// re-applied.
					if (update) {
						updateCloudInstanceDao(cloudInstanceDao, instance);
						if (cloudInstanceDao.getFacilityId() == null) {
							if (regist) {
								addNodeRelation(cloudInstanceDao, instance);
								if (relation)
									relateExistedScope(cloudInstanceDao.getFacilityId(), instance);
								if (cloudInstanceDao.getFacilityId() != null)
									RegistAgent.asyncRegistAgent(cloudInstanceDao.getFacilityId());
							}
						} else {
							if(relation)
								relateExistedScope(cloudInstanceDao.getFacilityId(), instance);
						}
					}
				}
			} else { // if instance is not exists
				// The instance is gone from the provider. With update on, the row is marked
				// deleted, and with regist on, its node is deleted and unlinked.
				if (cloudInstanceDao != null) {
					if (update) {
						if (cloudInstanceDao.getRegistStatus() != CloudInstanceDao.InstanceStatus.deleted) {
							cloudInstanceDao.setRegistStatus(CloudInstanceDao.InstanceStatus.deleted);
						}
						if (regist) {
							removeNodeRelation(cloudInstanceDao);
						}
					}
					// Rows without a node are deleted outright, whatever the flags. Example:
					// regist on removes the node and clears the facility id, so the row is deleted
					// in the same call. With regist off, a linked row stays in place, marked
					// deleted.
					if (cloudInstanceDao.getFacilityId() == null) {
						// ノードと関連がないインスタンスについてはDBから削除する
						deleteInstance(cloudInstanceDao);
						cloudInstanceDao = null;
					}
				}
			}
		} catch (CloudManagerFault e) {
			// Only duplicate-node and manager-error faults are reported and swallowed; every other
			// fault propagates to the caller.
			if (!ErrorCode.CLOUDINSTANCE_DUPLICATE_NODE.match(e) &&
					!ErrorCode.HINEMOS_MANAGER_ERROR.match(e)) {
				throw e;
			} else {
				CloudMessageUtil.notify_AutoUpadate_Error_InstanceOperator(
						cloudInstanceDao.getAccountResourceId(),
						cloudInstanceDao.getInstanceId(), e);
			}
		}
		// Pairs the possibly null provider instance with the possibly new, kept or null dao.
		return new UpdateResult(instance, cloudInstanceDao);
	}
	
	protected void relateExistedScope(String facilityId, IResourceManagement.Instance instance) {
		// scope relation
		String scopesString = null;
		// Only the first tag with the scope-assignment key is used.
		for (Tag t : instance.getTags()) {
			if(t.getKey().equals("hinemosAssignScopeId")) {
				scopesString = t.getValue();
				break;
			}
		}
		if (scopesString != null) {
			// The value is split on commas only, without trimming. Example: "S1,S2" assigns the
			// node to S1 and then S2, and a failure on S1 is logged before S2 is tried.
			String[] scopes = scopesString.split(",");
			try {
				for (String scope : scopes) {
					try {
						if (ActionMode.isAutoDetection()) {
							getLogger().info("Assign Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudUserId() + ", ParentFacilityID=" + scope + ", AssginFacilityID=" + facilityId);
						}
						RepositoryControllerBeanWrapper.bean().assignNodeScope(scope, new String[]{facilityId});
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
	
	private CloudInstanceDao createCloudInstanceDao(IResourceManagement.Instance instance, String templateId) throws CloudManagerFault {
		try {
			// Every caller brackets the insert with enter and leave, with leave in finally so the
			// count returns to its earlier value even when persist fails. The key is rebuilt from
			// the same cloud user and region, so both calls reach the same counter.
			getCriticalPoint(new Objects(getCloudUser().getAccountResourceId(), getCloudRegion().getRegion())).enter();
			
			CloudInstanceDao dao = new CloudInstanceDao();
			dao.setInstanceId(instance.getInstanceId());
			dao.setCloudServiceId(getAccountResource().getCloudServiceId());
			dao.setRegion(getCloudRegion().getRegion());
			dao.setAccountResourceId(getCloudUser().getAccountResourceId());
			dao.setInstanceName(instance.getName());
			dao.setZone(instance.getZone());
			dao.setCloudUserId(getCloudUser().getCloudUserId());
			// New rows always start unregistered with no facility id; linking to a node sets
			// registered later.
			dao.setRegistStatus(CloudInstanceDao.InstanceStatus.unregistered);
			dao.setTemplateId(templateId);
			
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			try {
				em.persist(dao);
			} catch (EntityExistsException e) {
				// A duplicate primary key becomes CLOUDINSTANCE_ALREADY_EXIST, which
				// internalUpdate answers by reloading the existing row.
				throw ErrorCode.CLOUDINSTANCE_ALREADY_EXIST.cloudManagerFault(dao.getInstanceId());
			}
			return dao;
		} finally {
			getCriticalPoint(new Objects(getCloudUser().getAccountResourceId(), getCloudRegion().getRegion())).leave();
		}
	}
	
	private void updateCloudInstanceDao(CloudInstanceDao instanceDao, IResourceManagement.Instance instance) throws CloudManagerFault, InvalidRole {
		instanceDao.setInstanceName(instance.getName());
		
		if (instanceDao.getFacilityId() != null) {
			// hinemosノードが存在した場合は、IpAddress を更新する。
			try {
				RepositoryControllerBean repositoryLocal = RepositoryControllerBeanWrapper.bean();
				// クラウドAPIからIpAddressは必ずしも取得できない。
				NodeInfo node = repositoryLocal.getNode(instanceDao.getFacilityId());
				String ipAddress = instance.getIpAddress();
				if (node.getIpAddressV4() == null
						|| (ipAddress == null && !"123.123.123.123".equals(node.getIpAddressV4()))
						|| (ipAddress != null && !node.getIpAddressV4().equals(ipAddress))) {
					if (ipAddress != null) {
						node.setIpAddressV4(ipAddress);
					} else {
						node.setIpAddressV4("123.123.123.123");
					}
					repositoryLocal.modifyNode(node);
				}
			} catch (FacilityNotFound | HinemosUnknown | InvalidSetting e) {
				throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
			}
		}
	}
	
	/**
	 * Removes only the database row; nodes and the provider instance are left unchanged.
	 */
	private void deleteInstance(CloudInstanceDao cloudInstance) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		em.remove(cloudInstance);
	}
	
	@Override
	@Transactional
	public UpdateAllResult updateAllInstance() throws CloudManagerFault, InvalidRole {
		IResourceManagement rm = getResourceManagement();
		// Both lists are copied so that the matching loop can remove entries without touching what
		// the provider or the entity manager returned.
		List<IResourceManagement.Instance> awsInstances = new ArrayList<>(rm.getInstances());
		
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		Filter filter = new Filter("accountResourceId", getCloudUser().getAccountResourceId());
		Filter filter2 = new Filter("region", getCloudRegion().getRegion());
		List<CloudInstanceDao> CloudInstanceDaos = new ArrayList<>(em.findByFilter(CloudInstanceDao.class, filter, filter2));
		
		Iterator<IResourceManagement.Instance> iIter = awsInstances.iterator();
		List<UpdateAllResult.InstanceMapping> instanceMappings = new ArrayList<>();
		while (iIter.hasNext()) {
			IResourceManagement.Instance i = iIter.next();
			// Terminated or shutting-down instances are dropped before matching. Their rows
			// therefore stay in the row list and later take the "instance not exists" path.
			if (InstanceStateKind.shutting_down == i.getState() || InstanceStateKind.terminated == i.getState()) {
				iIter.remove();
				continue;
			}
			
			// Pairs by instance id with a nested scan and removes each matched item from both
			// lists. The leftovers are the cloud-only instances and the database-only rows.
			Iterator<CloudInstanceDao> ciIter = CloudInstanceDaos.iterator();
			while (ciIter.hasNext()) {
				CloudInstanceDao ci = ciIter.next();
				if (i.getInstanceId().equals(ci.getInstanceId())) {
					instanceMappings.add(new UpdateAllResult.InstanceMapping(i, ci));
					iIter.remove();
					ciIter.remove();
					break;
				}
			}
		}
		
		List<UpdateAllResult.InstanceMapping> both = new ArrayList<>();
		List<UpdateAllResult.InstanceMapping> onlyAws = new ArrayList<>();
		List<CloudInstanceDao> onlyCloud = new ArrayList<>();
		
		// The counter is sampled once for the whole pass, so every item sees the same entering
		// value.
		boolean entering = getCriticalPoint(new Objects(getCloudUser().getAccountResourceId(), getCloudRegion().getRegion())).isEntering();
		for (UpdateAllResult.InstanceMapping instanceMapping: instanceMappings) {
			// Each pair is updated in its own transaction; a null result from a failure keeps the
			// original row in the mapping.
			UpdateResult result = transactionalInternalUpdate(instanceMapping.cloudInstance, instanceMapping.instance, entering);
			if (result != null)
				instanceMapping.cloudInstance = result.cloudInstance;
		}
		both.addAll(instanceMappings);
		for (IResourceManagement.Instance i: awsInstances) {
			// Cloud-only instances appear in the result only when a row exists afterwards, for
			// example after update created one.
			UpdateResult updateResult = transactionalInternalUpdate(null, i, entering);
			if (updateResult != null && updateResult.cloudInstance != null) {
				onlyAws.add(new UpdateAllResult.InstanceMapping(updateResult.awsInstance, updateResult.cloudInstance));
				getLogger().debug("AWS : instanceId=" + i.getInstanceId());
			}
		}
		for (CloudInstanceDao cs: CloudInstanceDaos) {
			// Database-only rows are returned only if they survive, that is, while still linked to
			// a node after being marked deleted.
			UpdateResult updateResult = transactionalInternalUpdate(cs, null, entering);
			if (updateResult != null && updateResult.cloudInstance != null){
				onlyCloud.add(updateResult.cloudInstance);
			}
		}
		return new UpdateAllResult(both, onlyAws, onlyCloud);
	}
	
	
	private void addNodeRelation(CloudInstanceDao dao, IResourceManagement.Instance instance)
			throws CloudManagerFault, InvalidRole {
		
		// An empty or missing name falls back to the instance id, and an empty host name falls
		// back to that name. Example: no name, no host and id i-1 give facility name i-1 and host
		// i-1.
		String instanceName = ((instance.getName() != null) && !instance.getName().isEmpty())?
				instance.getName():
					instance.getInstanceId();
		String hostName = instance.getHostName();
		if (hostName == null || hostName.length() == 0) {
			// HostName が取得できない場合は、instanceName で代替する。（登録自体は許容する）
			hostName = instanceName;
		}
		
		// The instance id is used as the facility id, so auto-registered nodes and their rows
		// share that id.
		NodeInfo nodeInfo = HinemosUtil.createNodeInfo(
				instance.getInstanceId(), // facilityId
				instanceName,
				instance.getPlatform().label(),
				getCloudService().getCloudTypeId(), hostName, "Hinemos Auto Regist", "Resource", getCloudService().getCloudServiceId(), getAccountResource().getAccountResourceId(),
				instance.getResourceType(),
				instance.getInstanceId(),
				getCloudRegion().getRegion(),
				instance.getZone(),
				getCloudUser().getRoleId(),
				new NodeVariableInfo[]{});
		String ipAddress = instance.getIpAddress();
		if (ipAddress != null) {
			nodeInfo.setIpAddressV4(ipAddress);
		} else {
			// IPアドレスが取得できない場合は、ダミーの"123.123.123.123"を設定する。
			nodeInfo.setIpAddressV4("123.123.123.123");
		}
		
		RepositoryControllerBean repositoryControllerBean = RepositoryControllerBeanWrapper.bean();
		// The informational log is written only in auto-detection mode.
		if (ActionMode.isAutoDetection()) {
			Logger logger = Logger.getLogger(getClass());
			logger.info("Add Node, Method=autoRegist, CloudUser=" +getCloudUser().getCloudUserId() + ", FacilityID=" + nodeInfo.getFacilityId() + ", InstanceId=" + instance.getInstanceId() );
		}
		try (AddedEventNotifier<NodeInfo> notifier = new AddedEventNotifier<NodeInfo>("Node_Instance_Add", NodeInfo.class, nodeInfo)) {
			try {
				repositoryControllerBean.addNode(nodeInfo);
				notifier.setCompleted();
			} catch (FacilityDuplicate e) {
				throw ErrorCode.CLOUDINSTANCE_DUPLICATE_NODE.cloudManagerFault(dao.getAccountResourceId(), dao.getInstanceId(), nodeInfo.getFacilityId());
			} catch (InvalidSetting | HinemosUnknown e) {
				throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
			}
		}
		
		try {
			// Scope に追加
			AccountResourceUtil.attachScope(
					repositoryControllerBean,
					getCloudUser().getAccountResourceId(),
					getAccountResource().getAccountResourceName(),
					getCloudRegion().getRegion(),
					getCloudRegion().getRegionName(),
					instance.getZone(),
					instance.getInstanceId(),
					getCloudUser().getRoleId(),
					new MessagesHolder("com.albelor.cloud.messages"));
		} catch (InvalidSetting | HinemosUnknown | FacilityDuplicate e) {
			throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
		}
		
		// The row is linked only after the node is added and attached to its scopes. If either
		// step fails, the row stays unregistered and without a facility id.
		dao.setFacilityId(instance.getInstanceId());
		dao.setRegistStatus(CloudInstanceDao.InstanceStatus.registered);
		
		// As in createCloudInstance, all storage flags are switched on and each attached storage
		// is refreshed.
		IStorageOperator storageOperator = getResourceOperator(IStorageOperator.class);
		storageOperator.setFlags(true, true, true); // storageの更新
		for (IResourceManagement.Instance.BlockDeviceMapping bd: instance.getBlockDeviceMappings()) {
			storageOperator.updateStorage(bd.getStorageId());
		}
	}
	
	private void removeNodeRelation(CloudInstanceDao cloudInstanceDao) throws CloudManagerFault {
		// Unlinked rows have no node to delete, so nothing happens.
		if (cloudInstanceDao.getFacilityId() == null)
			return;
		
		String facilityId = cloudInstanceDao.getFacilityId();
		String instanceId = cloudInstanceDao.getInstanceId();
		boolean autoRegist = ActionMode.isAutoDetection();
		
		try {
			if (autoRegist) {
				Logger logger = Logger.getLogger(getClass());
				getLogger().info("Delete Node, Method=autoRegist, CloudUser=" + getCloudUser().getCloudUserId() + ", FacilityID=" + facilityId + ", InstanceId=" + instanceId);
			}
			// Any deletion error, including UsedFacility, is wrapped as
			// AUTOUPDATE_NOT_DELETE_FACILITY, and the row keeps its link because unrelateNode is
			// not reached.
			RepositoryControllerBeanWrapper.bean().deleteNode(facilityId);
		} catch (Exception e) {
			throw ErrorCode.AUTOUPDATE_NOT_DELETE_FACILITY.cloudManagerFault(e, cloudInstanceDao.getAccountResourceId(), cloudInstanceDao.getFacilityId(), CloudManagerFault.getMessage(e));
		}
		
		unrelateNode(cloudInstanceDao);
	}
	
	/**
	 * Clears the link and marks the row unregistered, then flushes so that later queries in the
	 * same transaction, such as createCloudInstance's facility-id search, see the change.
	 */
	private void unrelateNode(CloudInstanceDao cloudInstanceDao) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		cloudInstanceDao.setFacilityId(null);
		cloudInstanceDao.setRegistStatus(CloudInstanceDao.InstanceStatus.unregistered);
		
		em.flush();
	}
	
	@Override
	public CloudInstance registNode(RegistNodeRequest request) throws CloudManagerFault, InvalidRole {
		
		// The provider instance is fetched before the row, so a provider failure aborts before any
		// database lookup.
		IResourceManagement.Instance instance = getResourceManagement().getInstance(request.getInstanceId());
		
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceDao dao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
				request.getInstanceId(),
				getCloudRegion().getRegion(),
				getCloudUser().getAccountResourceId()));
		if (dao == null) {
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND.cloudManagerFault(request.getInstanceId());
		}
		
		// Links using the caller's NodeDetail, so replaceNode there chooses between rewriting an
		// existing node and adding one.
		return createCloudInstance(request.getNodeDetail(), dao, instance);
	}
	
	@Override
	public void unregistNode(String instanceId) throws CloudManagerFault, InvalidRole {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceDao dao = em.find(CloudInstanceDao.class, new CloudInstanceDao.CloudInstancePK(
				instanceId,
				getCloudRegion().getRegion(),
				getCloudUser().getAccountResourceId()));
		if (dao == null) {
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND.cloudManagerFault(instanceId);
		} else {
			// A row not yet marked deleted is checked against the provider; the provider's
			// invalid-instance-id error marks it deleted, and any other fault aborts the call.
			if (dao.getRegistStatus() != CloudInstanceDao.InstanceStatus.deleted) {
				try {
					getResourceManagement().getInstance(instanceId);
				} catch (CloudManagerFault e) {
					if (IResourceManagement.ErrorCode.Resource_InvalidInstanceID_NotFound.name().equals(e.getErrorCode())) {
						dao.setRegistStatus(CloudInstanceDao.InstanceStatus.deleted);
					} else {
						throw e;
					}
				}
			}
		}
		
		// The row is removed either way. The node is not deleted but cleared and rewritten, so it
		// stays in the repository without its cloud details.
		em.remove(dao);
		if (dao.getFacilityId() != null) {
			try {
				RepositoryControllerBean repositoryBean = RepositoryControllerBeanWrapper.bean();
				NodeInfo nodeInfo = repositoryBean.getNode(dao.getFacilityId());
				HinemosUtil.clearNodeInfo(nodeInfo);
				// A failure inside modifyNode closes the notifier without setCompleted.
				try (ModifiedEventNotifier<NodeInfo> notifier = new ModifiedEventNotifier<NodeInfo>("Node_Instance_Clear", NodeInfo.class, nodeInfo)){
					repositoryBean.modifyNode(nodeInfo);
					notifier.setCompleted();
				}
			} catch (FacilityNotFound | HinemosUnknown | InvalidSetting e) {
				throw ErrorCode.HINEMOS_MANAGER_ERROR.cloudManagerFault(e);
			}
		}
	}
	
	@Override
	@Transactional(Transactional.TransactionType.Supported)
	public void setFlags(boolean update, boolean regist, boolean relation) {
		this.update = update;
		this.regist = regist;
		this.relation = relation;
	}
	
	@Override
	public CloudInstance getInstance(String instanceId) throws CloudManagerFault, InvalidRole {
		// Fetching reconciles first; a null row means not found. Example: with update off, an
		// instance the provider has but the database lacks is reported as not found.
		CloudInstance ci = updateInstance(instanceId).getCloudInstance();
		if(ci == null) {
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND.cloudManagerFault(instanceId);
		}
		return ci;
	}
	
	@Override
	public CloudInstance getInstanceByFacilityId(String facilityId) throws CloudManagerFault, InvalidRole {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		// Only the first row found for the facility is used when several share it.
		List<CloudInstanceDao> instanceDaos = em.findByFilter(CloudInstanceDao.class, new Filter("facilityId", facilityId));
		
		if(instanceDaos.isEmpty()) {
			throw ErrorCode.CLOUDINSTANCE_NOT_FOUND_BY_FACILITY.cloudManagerFault(facilityId);
		}else {
			return updateInstance(instanceDaos.get(0).getInstanceId()).getCloudInstance();
		}
	}
	
	@Override
	public List<CloudInstance> getAllInstances() throws CloudManagerFault, InvalidRole {
		// A full reconciliation pass runs on every call.
		return updateAllInstance().getCloudInstances();
	}
	
	@Override
	public void removeInstanceBackup(String instanceBackupId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceBackupDao dao = em.find(CloudInstanceBackupDao.class,
				new CloudInstanceBackupDao.CloudInstanceBackupPK(instanceBackupId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		
		// instance backup が存在しなければエラー
		if (dao == null) {
			// With no row, a provider delete is still attempted and its exceptions propagate;
			// otherwise not found is thrown afterwards.
			getResourceManagement().deleteInstanceBackup(instanceBackupId);
			throw ErrorCode.CLOUDINSTANCEBACKUP_NOT_FOUND_NODE.cloudManagerFault(instanceBackupId);
		} else {
			em.remove(dao);
			// snapshot がまだあれば、cloudから削除する
			switch (dao.getRestoreStatus()) {
			case available:
				SessionService.current().addPreCommitAction(new SessionService.PreCommitAction() {
					@Override
					public SessionService.RolebackAction preCommit() throws TransactionException {
						try {
							getResourceManagement().deleteInstanceBackup(instanceBackupId);
							return null;
						} catch (CloudManagerFault e) {
							throw new TransactionException(e);
						}
						
					}
				});
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public CloudInstanceBackup getInstanceBackup(String instanceBackupId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudInstanceBackupDao dao = em.find(CloudInstanceBackupDao.class,
				new CloudInstanceBackupDao.CloudInstanceBackupPK(instanceBackupId, getCloudRegion().getRegion(), getCloudUser().getAccountResourceId()));
		if (dao == null) {
			throw ErrorCode.CLOUDINSTANCEBACKUP_NOT_FOUND_NODE.cloudManagerFault(instanceBackupId);
		}
		
		// The provider result may be null when the backup is gone; the returned object then
		// carries a null backup.
		IResourceManagement.InstanceBackup backup = getResourceManagement().getInstanceBackup(instanceBackupId);
		
		// Example: a row stored as available whose backup the provider no longer returns is marked
		// unavailable here and stays so.
		if (dao.getRestoreStatus() == CloudInstanceBackupDao.RestoreStatus.available && backup == null) {
			// キャッシュ用のDaoのステータスを変更する
			dao.setRestoreStatus(CloudInstanceBackupDao.RestoreStatus.unavailable);
		}
		
		return new CloudInstanceBackup(dao, backup);
	}
	
	@Override
	public List<CloudInstanceBackup> getAllInstanceBackup() throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		Filter filter = new Filter("accountResourceId", getCloudUser().getAccountResourceId());
		Filter filter2 = new Filter("region", getCloudRegion().getRegion());
		
		List<CloudInstanceBackupDao> daos = new ArrayList<>(em.findByFilter(CloudInstanceBackupDao.class, filter, filter2));
		// 個別に実態を取得する
		List<String> backupIdsIds = new ArrayList<>();
		for (CloudInstanceBackupDao backupDao : daos) {
			if (backupDao.getRestoreStatus() == CloudInstanceBackupDao.RestoreStatus.available) {
				backupIdsIds.add(backupDao.getInstanceBackupId());
			}
		}
		Map<String, IResourceManagement.InstanceBackup> instanceBackupsMap = new HashMap<>();
		if (!backupIdsIds.isEmpty()) {
			List<IResourceManagement.InstanceBackup> instanceBackups = getResourceManagement().getInstanceBackups(backupIdsIds);
			
			for (IResourceManagement.InstanceBackup instanceBackup : instanceBackups) {
				instanceBackupsMap.put(instanceBackup.getInstanceBackupId(), instanceBackup);
			}
		}
		List<CloudInstanceBackup> backups = new ArrayList<>();
		// Every row is returned. Example: rows A and B available, C unavailable, provider returns
		// only A: B is marked unavailable, C is untouched, and all three come back, B and C with
		// null provider data.
		for (CloudInstanceBackupDao backupDao : daos) {
			IResourceManagement.InstanceBackup instanceBackup = instanceBackupsMap.get(backupDao.getInstanceBackupId());
			// 取得できないものは、キャッシュ用のDaoのステータスを変更する
			if (backupDao.getRestoreStatus() == CloudInstanceBackupDao.RestoreStatus.available && instanceBackup == null) {
				// キャッシュ用のDaoのステータスを変更する
				backupDao.setRestoreStatus(CloudInstanceBackupDao.RestoreStatus.unavailable);
			}
			backups.add(new CloudInstanceBackup(backupDao, instanceBackup));
		}
		return backups;
	}
	
	
	@Override
	@Transactional(Transactional.TransactionType.Supported)
	public List<Image> getImagesWithFilter(List<Filter> filters) throws CloudManagerFault {
		IResourceManagement rm = getResourceManagement();
		return rm.getImagesWithFilter(filters);
	}
	
	@Override
	public void updateAllInstanceBackup() throws CloudManagerFault, InvalidRole {
			// Called for its effect of marking missing backups unavailable; the list is discarded.
			getAllInstanceBackup();
	}
	
	@Override
	public List<LoadBalancer> getLoadBalancers() throws CloudManagerFault {
		
		// Copies the id, the registered instance ids and the available instance ids of each
		// provider load balancer into a LoadBalancer bean.
		List<IResourceManagement.LoadBalancer> lbs = getResourceManagement().getLoadBalancers();
		List<LoadBalancer> loadBalancers = new ArrayList<>();
		for (IResourceManagement.LoadBalancer lb : lbs) {
			LoadBalancer loadBalancer= new LoadBalancer();
			loadBalancer.setLbId(lb.getLbId());
			loadBalancer.setRegisterdInstanceIds(lb.getRegisterdInstanceIds());
			loadBalancer.setAvailableInstanceIds(lb.getAvailableInstanceIds());
			loadBalancers.add(loadBalancer);
		}
		return loadBalancers;
	}
	
	@Override
	public void registerInstanceToLoadBalancer(String lbId, String instanceId) throws CloudManagerFault {
		// Direct provider call; no database state is changed.
		getResourceManagement().registerInstanceToLoadBalancer(lbId, instanceId);
	}
	
	@Override
	public void unregisterInstanceToLoadBalancer(String lbId, String instanceId) throws CloudManagerFault {
		getResourceManagement().unregisterInstanceToLoadBalancer(lbId, instanceId);
	}
	
	@Override
	public List<CloudInstanceBackup> getInstanceBackupByInstanceId(String instanceId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		// JPQLを使用し、instanceIdからCloudInstanceBackupをとってくる
		Query query = em.createQuery("SELECT b FROM CloudInstanceBackupDao b WHERE b.backupedData.instanceId = :instanceId");
		query.setParameter("instanceId", instanceId);
		List<CloudInstanceBackupDao> daos = query.getResultList();
		// クラウド実態と比較の上、情報を新しくして取得する
		List<CloudInstanceBackup> backups = new ArrayList<>();
		List<String> backupIds = new ArrayList<>();
		for (CloudInstanceBackupDao dao : daos) {
			backupIds.add(dao.getInstanceBackupId());
		}
		// The provider is called even when no rows matched, with an empty id list.
		List<IResourceManagement.InstanceBackup> cloudBackups = getResourceManagement().getInstanceBackups(backupIds);
		// 重複しないようにするための、コピー生成
		List<CloudInstanceBackupDao> tempBackupDaos = new ArrayList<>(daos);
		List<IResourceManagement.InstanceBackup> tempBackups = new ArrayList<>(cloudBackups);
		Iterator<CloudInstanceBackupDao> i = tempBackupDaos.iterator();
		while (i.hasNext()) {
			CloudInstanceBackupDao dao = i.next();
			Iterator<IResourceManagement.InstanceBackup> j = tempBackups.iterator();
			while (j.hasNext()) {
				IResourceManagement.InstanceBackup backup = j.next();
				if (backup.getInstanceBackupId().equals(dao.getInstanceBackupId())) {
					backups.add(new CloudInstanceBackup(dao, backup));
					i.remove();
					j.remove();
					break;
				}
			}
		}
		// Unmatched rows that were available are marked unavailable and, unlike in
		// getAllInstanceBackup, are left out of the returned list.
		for (CloudInstanceBackupDao dao : tempBackupDaos) {
			if (dao.getRestoreStatus() == CloudInstanceBackupDao.RestoreStatus.available) {
				dao.setRestoreStatus(CloudInstanceBackupDao.RestoreStatus.unavailable);
			}
		}
		return backups;
	}
}
