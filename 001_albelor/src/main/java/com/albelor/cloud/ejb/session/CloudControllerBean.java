/*
 * Exposes the cloud management operations as an EJB 2.x session bean by forwarding every business
 * call, with its arguments unchanged, to one ICloudCommandFacade obtained from
 * NewCloudCommandFacade when the bean instance is built. The container constructs the bean, which
 * runs the field initializer, and then calls setSessionContext, which hands the context on to the
 * facade before any business method runs. No method here checks arguments, catches exceptions or
 * alters results, so whatever the facade returns or throws reaches the caller as is. The class
 * implements only SessionBean, and its business methods are matched to CloudControllerLocal by
 * name and signature, so the two must change together.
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
import com.albelor.cloud.factory.ICloudCommandFacade;
import com.albelor.cloud.factory.NewCloudCommandFacade;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidSetting;
import com.albelor.fault.InvalidUserPass;
import com.albelor.fault.NotifyNotFound;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * クラウド管理のセッションファサードクラス。(外部から呼び出される)
 */
public class CloudControllerBean implements SessionBean {

	/** シリアルバージョンID */
	private static final long serialVersionUID = 4484853837238969826L;

	/** ログ出力クラス */
	protected static Log m_log = LogFactory.getLog( CloudControllerBean.class );
	/**
	 * Built by the field initializer, so it already exists when the container calls
	 * setSessionContext. This one delegate serves every business method of the instance, and any
	 * state it keeps is shared across those calls.
	 */
	private ICloudCommandFacade cloudController = NewCloudCommandFacade.createCloudCommandFacade();

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		// Passes the container's context straight to the delegate instead of storing it here. The
		// delegate is already built at this point because field initializers run in the
		// constructor, which the container calls before this method.
		cloudController.setSessionContext(sessionContext);
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * インスタンスを作成
	 * @throws ValidationFault 
	 * @throws FinderException 
	 * @throws NamingException 
	 * @throws CreateException 
	 * @throws InvalidSetting 
	 * @throws FacilityDuplicate 
	 * @throws HinemosUnknown 
	 */
	public CloudInstance createInstance(CreateInstanceRequest request) throws CloudManagerFault, ValidationFault, CreateException, NamingException, HinemosUnknown, FinderException, FacilityDuplicate, InvalidSetting {
		// The result is the delegate's CloudInstance for the request, returned without change.
		// This method adds no checks, so every declared fault, ValidationFault included, can only
		// come out of the delegate call.
		return cloudController.createInstance(request);
	}

	/**
	 * インスタンスを作成(テンプレート)
	 * @throws ValidationFault 
	 * @throws FinderException 
	 * @throws NamingException 
	 * @throws CreateException 
	 * @throws InvalidSetting 
	 * @throws FacilityDuplicate 
	 * @throws HinemosUnknown 
	 */
	public CloudInstance createInstanceByTemplate(CreateInstanceByTemplateRequest request) throws CloudManagerFault, ValidationFault, CreateException, NamingException, HinemosUnknown, FinderException, FacilityDuplicate, InvalidSetting{
		// Declares exactly the same exceptions as createInstance, so callers can handle both
		// creation paths with the same catch blocks. The request goes to the delegate untouched.
		return cloudController.createInstanceByTemplate(request);
	}

	/**
	 * バックアップからインスタンス復元
	 */
	public CloudInstance restoreInstance(RestoreInstanceRequest request) throws CloudManagerFault {
		// Only CloudManagerFault is declared, so for this to compile the delegate's
		// restoreInstance can throw no other checked exception. Unchecked exceptions still pass
		// straight through.
		return cloudController.restoreInstance(request);
	}

	/**
	 * インスタンス情報を取得
	 * @throws CreateException 
	 * @throws ValidationFault 
	 */
	public CloudInstance findInstance(String region, String instanceId) throws CloudManagerFault, NamingException, FinderException, NotifyNotFound, HinemosUnknown, CreateException, ValidationFault {
		// Looks up one instance by region and id through the delegate. Nothing here caches the
		// result, so each call reaches the delegate again.
		return cloudController.findInstance(region, instanceId);
	}
	
	/**
	 * インスタンスを削除
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 */
	public void removeInstance(String region, String instanceId) throws HinemosUnknown, ValidationFault, CloudManagerFault {
		// Returns nothing, so success is signalled only by returning normally. A failed removal
		// surfaces as one of the declared faults raised by the delegate.
		cloudController.removeInstance(region, instanceId);
	}

	/**
	 * リージョンに紐づくインスタンス情報を取得
	 * @throws CreateException 
	 * @throws ValidationFault 
	 */
	public CloudInstance[] findInstancesByRegion(String regionName) throws CloudManagerFault, NamingException,
			FinderException, HinemosUnknown, NotifyNotFound, CreateException, ValidationFault {
		// Returns the delegate's array for the region unchanged. Whether a region with no
		// instances yields an empty array or null is decided by the delegate, not here.
		return cloudController.findInstancesByRegion(regionName);
	}
	
	/**
	 * 料金アラームを登録
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws NamingException 
	 * @throws CreateException 
	 */
	public com.albelor.cloud.bean.BillingAlarm createBillingAlarm(com.albelor.cloud.bean.BillingAlarm alarm) throws CloudManagerFault, CreateException, NamingException, HinemosUnknown, ValidationFault {
		// Uses the fully qualified BillingAlarm type even though the class is imported. Both names
		// denote the same type.
		return cloudController.createBillingAlarm(alarm);
	}

	/**
	 * インスタンスを起動
	 * @throws ValidationFault 
	 * @throws InvalidRole 
	 * @throws InvalidUserPass 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NamingException 
	 */
	public InstanceStateChange startInstance(StartInstanceRequest request) throws CloudManagerFault, HinemosUnknown, InvalidUserPass, InvalidRole, ValidationFault, NamingException, FinderException {
		// Returns the delegate's state-change record. InvalidUserPass and InvalidRole are declared
		// only here and on stopInstance, so callers of these two must handle them on top of the
		// usual faults.
		return cloudController.startInstance(request);
	}

	/**
	 * インスタンスを停止
	 * @throws ValidationFault 
	 * @throws InvalidRole 
	 * @throws InvalidUserPass 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NamingException 
	 */
	public InstanceStateChange stopInstance(StopInstanceRequest request) throws CloudManagerFault, HinemosUnknown, InvalidUserPass, InvalidRole, ValidationFault, NamingException, FinderException {
		// Mirrors startInstance with the same seven declared exceptions. The delegate's
		// InstanceStateChange is returned as is.
		return cloudController.stopInstance(request);
	}

	/**
	 * 料金アラーム情報取得
	 * @throws CloudManagerFault 
	 */
	public BillingAlarm findBillingAlarm(String alarmId) throws CloudManagerFault {
		// Fetches one alarm by id. The narrow throws clause means the delegate's findBillingAlarm
		// throws no other checked exception.
		return cloudController.findBillingAlarm(alarmId);
	}

	/**
	 * 料金アラームの削除
	 * @throws CloudManagerFault 
	 */
	public void removeBillingAlarm(String alarmId) throws CloudManagerFault {
		// Removal by id with no return value, so a caller learns of a failure only through
		// CloudManagerFault or an unchecked exception.
		cloudController.removeBillingAlarm(alarmId);
	}

	/**
	 * 料金アラーム情報取得（全て）取得
	 * @throws CloudManagerFault 
	 */
	public BillingAlarm[] findAllBillingAlarm() throws CloudManagerFault {
		// Takes no filter or region argument, and the array comes straight from the delegate.
		return cloudController.findAllBillingAlarm();
	}

	/**
	 * 料金アラームの編集
	 * @throws CloudManagerFault 
	 */
	public void modifyBillingAlarm(BillingAlarm ba) throws CloudManagerFault {
		// Passes the caller's alarm object itself to the delegate; nothing is copied here. It
		// returns nothing, so the stored state has to be reread with findBillingAlarm.
		cloudController.modifyBillingAlarm(ba);
	}

	/**
	 * クラウドユーザを登録
	 * @throws CloudManagerFault 
	 */
	public CloudUser createCloudUser(CloudUser cu) throws CloudManagerFault {
		// The returned CloudUser is whatever the delegate gives back, not necessarily the argument
		// cu.
		return cloudController.createCloudUser(cu);
	}

	/**
	 * クラウドユーザ情報を取得
	 * @throws CloudManagerFault 
	 */
	public CloudUser findCloudUser(String cloudUserId) throws CloudManagerFault {
		 // Single lookup by user id. Any check of the id is left to the delegate.
		 return cloudController.findCloudUser(cloudUserId);
	}

	/**
	 * クラウドユーザを削除
	 * @throws CloudManagerFault 
	 */
	public void removeCloudUser(String cludUserId) throws CloudManagerFault {
		// Has the same void removal contract as removeBillingAlarm, keyed by cloud user id.
		cloudController.removeCloudUser(cludUserId);
	}

	/**
	 * クラウドユーザを取得
	 * @throws CloudManagerFault 
	 */
	public CloudUser[] findCloudUsers(Filter[] filters) throws CloudManagerFault {
		// The Filter array is handed over as given, so how several filters combine and how an
		// empty or null array is treated are decided by the delegate.
		return cloudController.findCloudUsers(filters);
	}

	/**
	 * クラウドユーザを全て取得
	 * @throws CloudManagerFault 
	 */
	public CloudUser[] findAllCloudUser() throws CloudManagerFault {
		// The unfiltered counterpart of findCloudUsers, forwarded with no arguments.
		return cloudController.findAllCloudUser();
	}

	/**
	 * クラウドユーザを編集
	 * @throws CloudManagerFault 
	 */
	public void modifyCloudUser(CloudUser cu) throws CloudManagerFault {
		// Updates from the passed object and returns nothing, so a caller that needs the stored
		// state must look it up again with findCloudUser.
		cloudController.modifyCloudUser(cu);
	}

	/**
	 * クラウドタイプを全て取得
	 * @throws NamingException 
	 * @throws FinderException 
	 * @throws CloudManagerFault 
	 * @throws HinemosUnknown 
	 * @throws CreateException 
	 * @throws NotifyNotFound 
	 */
	public CloudType[] findAllCloudType() throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, NotifyNotFound, CreateException {
		// Takes no arguments but declares six checked exceptions. All of them can only come from
		// the delegate call, since this method does nothing else.
		return cloudController.findAllCloudType();
	}

	/**
	 * セキュリティグループ作成
	 * @throws CloudManagerFault 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NamingException 
	 * @throws CreateException 
	 */
	public SecurityGroup addSecurityGroup(String regionName, SecurityGroup group) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, CreateException, ValidationFault {
		// Creates the group in the named region. The result is the delegate's SecurityGroup,
		// returned unchanged.
		return cloudController.addSecurityGroup(regionName, group);
	}

	/**
	 * セキュリティグループ削除
	 * @throws CloudManagerFault 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NamingException 
	 */
	public void removeSecurityGroup(String regionName, String securityGroupId) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault {
		// Deletes by region and group id. The region argument comes first here, as it does in
		// every region-scoped method of this bean.
		cloudController.removeSecurityGroup(regionName, securityGroupId);
	}

	/**
	 * リージョンに紐づくセキュリティグループを取得
	 * @throws CloudManagerFault 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NamingException 
	 */
	public SecurityGroup[] getSecurityGroupsByRegion(String regionName) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault {
		// Lists groups for a region only. getSecurityGroups below also takes filters but declares
		// just CloudManagerFault, so the two differ in what a caller must catch.
		return cloudController.getSecurityGroupsByRegion(regionName);
	}

	/**
	 * 条件に紐づくセキュリティグループを取得
	 * @throws CloudManagerFault 
	 */
	public SecurityGroup[] getSecurityGroups(String regionName, Filter[] filters) throws CloudManagerFault {
		// The filter array is forwarded untouched. Only CloudManagerFault can leave this method as
		// a checked exception.
		return cloudController.getSecurityGroups(regionName, filters);
	}

	/**
	 * アクセス承認処理
	 * @throws CloudManagerFault 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws CreateException 
	 * @throws FinderException 
	 * @throws NamingException 
	 */
	public IpPermission authorizeIpPermission(String regionName, String securityGroupId, IpPermission permission) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, CreateException, ValidationFault {
		// Returns the delegate's IpPermission, not the argument object. revokeIpPermission takes
		// the same three arguments but returns nothing.
		return cloudController.authorizeIpPermission(regionName, securityGroupId, permission);
	}

	/**
	 * アクセス承失効処理
	 * @throws CloudManagerFault 
	 */
	public void revokeIpPermission(String regionName, String securityGroupId, IpPermission permission) throws CloudManagerFault {
		// Takes its arguments in the same order as authorizeIpPermission: region, group id,
		// permission.
		cloudController.revokeIpPermission(regionName, securityGroupId, permission);
	}

	/**
	 * リージョン一覧取得
	 * @throws CloudManagerFault 
	 */
	public Region[] getAllRegion() throws CloudManagerFault {
		// Takes no region argument because it lists the regions themselves. The array comes
		// straight from the delegate.
		return cloudController.getAllRegion();
	}

	/**
	 * アベイラビリティゾーン一覧取得
	 * @throws CloudManagerFault 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 */
	public AvailabilityZone[] getAvailabilityZones(String region) throws CloudManagerFault, HinemosUnknown, ValidationFault {
		// Returns the zones for one region. HinemosUnknown and ValidationFault are declared as
		// failures alongside CloudManagerFault.
		return cloudController.getAvailabilityZones(region);
	}

	/**
	 * 指定したフィルタでイメージを取得
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws CloudManagerFault 
	 */
	public Image[] getImages(String region, Filter[] filter) throws CloudManagerFault, HinemosUnknown, ValidationFault {
		// The region and the filter array are forwarded as given; the parameter is named filter
		// but holds an array.
		return cloudController.getImages(region, filter);
	}

	/**
	 * クエリデータを取得
	 * @throws CloudManagerFault 
	 */
	public GroupIdentifier[] getGroupIdentifiers(String regionName, Filter[] filters) throws CloudManagerFault {
		// The region and filters pass through unchanged, and the GroupIdentifier array is the
		// delegate's result.
		return cloudController.getGroupIdentifiers(regionName, filters);
	}

	/**
	 * インスタンスタイプ一覧を取得
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws CloudManagerFault 
	 */
	public String[] getAllInstanceType() throws CloudManagerFault, HinemosUnknown, ValidationFault {
		// Instance types come back as plain strings rather than beans, and no region argument is
		// taken.
		return cloudController.getAllInstanceType();
	}

	/**
	 * キーネーム一覧を取得
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws CloudManagerFault 
	 */
	public KeyPair[] getKeyNames(String region) throws CloudManagerFault, HinemosUnknown, ValidationFault {
		// The result type is KeyPair[], so callers get key pair beans rather than strings.
		return cloudController.getKeyNames(region);
	}

	/**
	 * ストレージを作成
	 * @throws CreateException 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NotifyNotFound 
	 * @throws NamingException 
	 */
	public CloudStorage createStorage(CreateStorageRequest request) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault, NotifyNotFound, CreateException {
		// Creates storage from the request via the delegate. restoreStorage takes the same request
		// type but declares only CloudManagerFault.
		return cloudController.createStorage(request);
	}

	/**
	 * ストレージを復元
	 * @throws CloudManagerFault 
	 */
	public CloudStorage restoreStorage(CreateStorageRequest request) throws CloudManagerFault {
		// Takes a CreateStorageRequest, the same input type as createStorage. Which of its fields
		// drive a restore is left to the delegate.
		return cloudController.restoreStorage(request);
	}

	/**
	 * ストレージ情報を取得
	 * @throws CreateException 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NotifyNotFound 
	 * @throws NamingException 
	 */
	public CloudStorage findStorage(String region, String storageId) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault, NotifyNotFound, CreateException {
		// Single storage lookup by region and id, returned unchanged. Nothing is cached between
		// calls.
		return cloudController.findStorage(region, storageId);
	}

	/**
	 * ストレージを削除
	 * @throws CloudManagerFault 
	 */
	public void removeStorage(String region, String storageId) throws CloudManagerFault {
		// Void removal, so a failure shows only as CloudManagerFault or an unchecked exception.
		cloudController.removeStorage(region, storageId);
	}

	/**
	 * リージョンに紐づくストレージ情報を取得
	 * @throws CloudManagerFault 
	 */
	public CloudStorage[] findStoragesByRegion(String regionName) throws CloudManagerFault {
		// Lists storages for a region and declares only CloudManagerFault, whereas
		// findInstancesByRegion declares seven exceptions.
		return cloudController.findStoragesByRegion(regionName);
	}

	/**
	 * ストレージバックアップを作成
	 * @throws CreateException 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws NotifyNotFound 
	 * @throws NamingException 
	 */
	public CloudStorageBackup createStorageBackup(CreateStorageBackupRequest request) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault, NotifyNotFound, CreateException {
		// Returns the delegate's backup record. The find and remove methods below then identify a
		// storage backup by snapshot id.
		return cloudController.createStorageBackup(request);
	}

	/**
	 * ストレージバックアップ情報を取得
	 * @throws CloudManagerFault 
	 */
	public CloudStorageBackup findStorageBackup(String region, String snapshotId) throws CloudManagerFault {
		// The second argument is a snapshot id, not a storage id.
		return cloudController.findStorageBackup(region, snapshotId);
	}

	/**
	 * ストレージバックアップを削除
	 * @throws CloudManagerFault 
	 */
	public void removeStorageBackup(String region, String snapshotId) throws CloudManagerFault {
		// Void removal keyed by region and snapshot id.
		cloudController.removeStorageBackup(region, snapshotId);
	}

	/**
	 * リージョンに紐づくストレージバックアップ情報を取得
	 * @throws CloudManagerFault 
	 */
	public CloudStorageBackup[] findStorageBackupsByRegion(String regionName) throws CloudManagerFault {
		// Lists storage backups for a region, forwarded unchanged.
		return cloudController.findStorageBackupsByRegion(regionName);
	}

	/**
	 * ストレージバックアップ情報を取得（全て）
	 * @throws CloudManagerFault 
	 */
	public CloudStorageBackup[] findAllStorageBackup() throws CloudManagerFault {
		// Lists backups with no region argument, unlike findStorageBackupsByRegion.
		return cloudController.findAllStorageBackup();
	}

	/**
	 * インスタンスバックアップを作成
	 * @throws CloudManagerFault 
	 */
	public CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request) throws CloudManagerFault {
		// Returns the delegate's instance backup record. Later lookup and removal identify it by
		// image id, as findInstanceBackup and removeInstanceBackup show.
		return cloudController.createInstanceBackup(request);
	}

	/**
	 * インスタンスバックアップ情報を取得
	 * @throws CloudManagerFault 
	 */
	public CloudInstanceBackup findInstanceBackup(String region, String imageId) throws CloudManagerFault {
		// The second argument is an image id, and the backup returned is whatever the delegate
		// finds for it in that region.
		return cloudController.findInstanceBackup(region, imageId);
	}

	/**
	 * インスタンスバックアップを削除
	 * @throws CloudManagerFault 
	 */
	public void removeInstanceBackup(String region, String imageId) throws CloudManagerFault {
		// Void removal keyed by region and image id.
		cloudController.removeInstanceBackup(region, imageId);
	}

	/**
	 * リージョンに紐づくインスタンスバックアップ情報を取得
	 * @throws CreateException 
	 * @throws ValidationFault 
	 * @throws HinemosUnknown 
	 * @throws FinderException 
	 * @throws CloudManagerFault 
	 * @throws NamingException 
	 * @throws NotifyNotFound 
	 */
	public CloudInstanceBackup[] findInstanceBackupsByRegion(String regionName) throws CloudManagerFault, NamingException, FinderException, HinemosUnknown, ValidationFault, NotifyNotFound, CreateException {
		// Lists instance backups for a region. Unlike the storage-backup listing, it declares
		// seven exceptions.
		return cloudController.findInstanceBackupsByRegion(regionName);
	}

	/**
	 * サブネットを取得
	 * @throws CloudManagerFault 
	 */
	public Subnet[] getSubnets(String regionName, Filter[] filters) throws CloudManagerFault {
		// Returns the subnets for a region narrowed by filters, which are forwarded as given.
		return cloudController.getSubnets(regionName, filters);
	}

	/**
	 * Windowsインスタンスのパスワードを取得
	 * @throws CloudManagerFault 
	 */
	public String getWindowsPassword(String region, String instanceId) throws CloudManagerFault {
		// Returns the string exactly as the delegate yields it; nothing here logs or transforms
		// it.
		return cloudController.getWindowsPassword(region, instanceId);
	}

	/**
	 * スナップショットを取得
	 * @throws CloudManagerFault 
	 */
	public Snapshot[] getSnapshots(String region, Filter[] filter) throws CloudManagerFault {
		// Returns the snapshots for a region narrowed by the filter array, forwarded unchanged.
		return cloudController.getSnapshots(region, filter);
	}

	/**
	 * ボリューム形式を取得
	 * @throws CloudManagerFault 
	 */
	public String[] getAllVolumeType() throws CloudManagerFault {
		// Returns volume type names as strings and takes no arguments.
		return cloudController.getAllVolumeType();
	}

	/**
	 * インスタンスにストレージをアタッチする
	 * @throws CloudManagerFault 
	 */
	public void attachStorage(String region, String instanceId, String volumeId, String device) throws CloudManagerFault {
		// Arguments reach the delegate in the same order: region, instance id, volume id, device.
		// All four are strings, so swapping two of them would still compile.
		cloudController.attachStorage(region, instanceId, volumeId, device);
	}

	/**
	 * インスタンスにアタッチされているストレージのアタッチを外す
	 * @throws CloudManagerFault 
	 */
	public void detachStorage(String regionName, String instanceId, String volumeId) throws CloudManagerFault {
		// Takes no device argument, unlike attachStorage; the three string ids are forwarded in
		// order.
		cloudController.detachStorage(regionName, instanceId, volumeId);
	}

	/**
	 * ノードの登録を行う
	 * @throws CloudManagerFault 
	 */
	public CloudInstance registNode(RegistNodeRequest request) throws CloudManagerFault {
		// Returns the CloudInstance that the delegate produces for the registration request.
		return cloudController.registNode(request);
	}

	/**
	 * ノードの登録解除を行う
	 * @throws CloudManagerFault 
	 */
	public void unregistNode(String regionName, String instanceId) throws CloudManagerFault {
		// Void counterpart of registNode, keyed by region and instance id instead of a request
		// object.
		cloudController.unregistNode(regionName, instanceId);
	}

	/**
	 * Returns service names as plain strings, forwarded from the delegate.
	 */
	public String[] getAllServiceName() throws CloudManagerFault {
		return cloudController.getAllServiceName();
	}
	
	/**
	 * Takes and returns nothing, and declares only CloudManagerFault. What it refreshes is decided
	 * entirely by the delegate.
	 */
	public void update() throws CloudManagerFault {
		cloudController.update();
	}

	/**
	 * Returns the delegate's template and declares the same seven exceptions as createStorage.
	 */
	public CloudTemplate createTemplate(CloudTemplate template) throws CloudManagerFault, NamingException, FinderException,
			HinemosUnknown, ValidationFault, NotifyNotFound, CreateException {
		return cloudController.createTemplate(template);
	}

	/**
	 * Looks up one template by id and declares only CloudManagerFault, unlike createTemplate.
	 */
	public CloudTemplate findTemplate(String templateId) throws CloudManagerFault {
		return cloudController.findTemplate(templateId);
	}

	/**
	 * Updates from the passed template and returns nothing. Reread it with findTemplate to see the
	 * stored state.
	 */
	public void modifyTemplate(CloudTemplate template) throws CloudManagerFault {
		cloudController.modifyTemplate(template);
	}

	/**
	 * Void removal by template id.
	 */
	public void removeTemplate(String templateId) throws CloudManagerFault {
		cloudController.removeTemplate(templateId);
	}

	/**
	 * Returns all templates, unfiltered, straight from the delegate.
	 */
	public CloudTemplate[] findAllTemplates() throws CloudManagerFault {
		return cloudController.findAllTemplates();
	}

	/**
	 * Returns a String array from the delegate. It takes no template id, so the result is not
	 * scoped to one template.
	 */
	public String[] findTemplateScripts() throws CloudManagerFault {
		return cloudController.findTemplateScripts();
	}

}
