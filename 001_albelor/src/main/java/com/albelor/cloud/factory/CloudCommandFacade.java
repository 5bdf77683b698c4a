/*
 * Scopes cloud management operations to the logged-in caller. Most operations first resolve the
 * caller's cloud user record through getCurrentCloudUserInfo, which reads the principal from the
 * session context, so setSessionContext must run first. The access and secret keys on that record
 * then build an EC2 client for the requested region. Billing alarms are read or changed only when
 * they belong to the caller or, for a user without a parent, to one of its direct children; their
 * notification relations are loaded or replaced alongside them. Instance and storage backups pair
 * an EC2 image or snapshot with a database row keyed by image or snapshot id, account id and
 * region. Catalogue lookups such as zones, images, key pairs and snapshots are passed to request
 * objects executed with the caller.
 */
package com.albelor.cloud.factory;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.CreateImageResult;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DeregisterImageRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceAttributeRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceAttributeResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.GetPasswordDataRequest;
import com.amazonaws.services.ec2.model.GetPasswordDataResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceAttributeName;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.TagDescription;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.User;
import com.albelor.cloud.bean.AvailabilityZone;
import com.albelor.cloud.bean.BillingAlarm;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CloudType;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.IpPermission;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.bean.RestoreStatus;
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.BillingAlarmLocal;
import com.albelor.cloud.ejb.entity.BillingAlarmLocalHome;
import com.albelor.cloud.ejb.entity.BillingAlarmPK;
import com.albelor.cloud.ejb.entity.BillingAlarmUtil;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupData;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupLocalHome;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupPK;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupUtil;
import com.albelor.cloud.ejb.entity.CloudInstanceLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceUtil;
import com.albelor.cloud.ejb.entity.CloudStorageBackupData;
import com.albelor.cloud.ejb.entity.CloudStorageBackupLocal;
import com.albelor.cloud.ejb.entity.CloudStorageBackupLocalHome;
import com.albelor.cloud.ejb.entity.CloudStorageBackupPK;
import com.albelor.cloud.ejb.entity.CloudStorageBackupUtil;
import com.albelor.cloud.ejb.entity.CloudTypeLocal;
import com.albelor.cloud.ejb.entity.CloudTypeLocalHome;
import com.albelor.cloud.ejb.entity.CloudTypeUtil;
import com.albelor.cloud.ejb.entity.CloudUserBean;
import com.albelor.cloud.ejb.entity.CloudUserData;
import com.albelor.cloud.ejb.entity.CloudUserLocal;
import com.albelor.cloud.ejb.entity.CloudUserLocalHome;
import com.albelor.cloud.ejb.entity.CloudUserPK;
import com.albelor.cloud.ejb.entity.CloudUserUtil;
import com.albelor.cloud.persistence.PersistenceManager;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.util.aws.AWSErrorCode;
import com.albelor.cloud.util.aws.AWSUtil;
import com.albelor.cloud.util.aws.AmazonEC2Provider;
import com.albelor.cloud.util.aws.InstanceBackupUtil;
import com.albelor.cloud.util.aws.SecurityGroupUtil;
import com.albelor.cloud.util.aws.StorageBackupUtil;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.cloud.validation.ValidationMessages;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.NotifyNotFound;
import com.albelor.notify.bean.NotifyRelationInfo;
import com.albelor.notify.ejb.session.NotifyControllerLocal;
import com.albelor.notify.ejb.session.NotifyControllerUtil;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.logging.Logger;

/**
 * The session context is the only per-instance state. Every method that resolves the caller or
 * looks up the data source reads it, so it must be set before those methods run.
 */
public class CloudCommandFacade  {

	//ログ
	private static Log m_log = LogFactory.getLog(CloudCommandFacade.class);

	/** EJBセッションコンテキスト */
	private SessionContext context;

	/**
	 * ログインユーザのクラウド情報を取得します
	 * @return　クラウド情報
	 * @throws CloudManagerFault
	 */
	public CloudUser getCurrentCloudUserInfo() throws CloudManagerFault{
		// Any failure here, including the ValidationFault raised for a missing record, reaches the
		// caller wrapped in a CloudManagerFault. Callers therefore only need to handle that one
		// fault type.
		try {
			// The filter matches the login name stored in the userId property, not the cloudUserId
			// key. One login can therefore map to a cloud user whose id differs from the principal
			// name.
			CloudUser[] cloudUsers = this.findCloudUsers(new Filter[]{new Filter("userId", this.context.getCallerPrincipal().getName())});
			if (cloudUsers.length  == 0) {
				ValidationFault v = new ValidationFault(ValidationMessages.getString(
						"validation.cloud_user.message4",
						new Object[]{this.context.getCallerPrincipal().getName()}));
				// The element id names the offending input field and the validation id names this
				// method, so the fault can be tied back to where the lookup failed.
				v.setElementId("cloudUser.userId");
				v.setValidationId(getClass().getName() + ".getCurrentCloudUserInfo");
				throw v;
			}
			// If the finder returns several records for the same login, the first one in the order
			// the finder yields them is used.
			return cloudUsers[0];
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * セッションコンテキストを設定します。
	 * @param ctx セッションコンテキスト
	 */
	public void setSessionContext(SessionContext ctx) {
		// This reference is later used to obtain the caller principal and the default data source.
		// If it is still null, getCurrentCloudUserInfo hits a NullPointerException, which it wraps
		// in CloudManagerFault.
		this.context = ctx;
	}

	/**
	 * 課金アラームを取得します。
	 * @param alarmId アラームID
	 * @return 課金アラーム
	 */
	public BillingAlarm findBillingAlarm(String alarmId)
			throws NamingException, FinderException, CreateException, NotifyNotFound,
			com.albelor.fault.HinemosUnknown, ValidationFault, CloudManagerFault {
		m_log.debug("findBillingAlarm");
		BillingAlarmLocalHome home = BillingAlarmUtil.getLocalHome();
		// The alarm is loaded before the ownership check. A missing id therefore fails here with
		// the finder's exception, before the caller is even resolved.
		BillingAlarmLocal bal = home.findByPrimaryKey(new BillingAlarmPK(alarmId));
		// 取得対象が自分か自分の子供のものでなければ取得禁止
		CloudUser currentCu = getCurrentCloudUserInfo();
		// A user with no parent may see its own alarms and those of its direct children. For
		// example, parent P with children C1 and C2 gets targets [C1, C2, P], so an alarm owned by
		// C2 matches. A user with a parent falls to the else branch.
		if (currentCu.getParentCloudUserId() == null) {
			boolean match = false;
			CloudUser[] children = findCloudUsers(new Filter[]{new Filter("parentCloudUserId", currentCu.getCloudUserId())});
			List<CloudUser> targets = new ArrayList<>(Arrays.asList(children));
			targets.add(currentCu);
			for (CloudUser cu: targets) {
				if (bal.getCloudUserId().equals(cu.getCloudUserId())) {
					match = true;
					break;
				}
			}
			if (!match) {
				// An ownership mismatch is reported as a FinderException, just like a missing
				// alarm, so the caller cannot tell whether the alarm exists under another user.
				throw new FinderException("Not found " + bal.getAlarmId());
			}
		} else {
			// A child user matches only alarms whose owner id equals its own cloudUserId.
			if (currentCu != null && !bal.getCloudUserId().equals(currentCu.getCloudUserId())) {
				throw new FinderException("Not found " + bal.getAlarmId());
			}
		}
		// 通知情報を取得
		NotifyControllerLocal nc = NotifyControllerUtil.getLocalHome().create();
		nc.getNotifyRelation(bal.getNotifyGroupId());
		// Relations are looked up by the alarm's notify group id. The raw list is copied into a
		// typed list with a cast per element, so any element that is not a NotifyRelationInfo
		// throws ClassCastException.
		List tempNris = nc.getNotifyRelation(bal.getNotifyGroupId());
		List<NotifyRelationInfo> nris = new ArrayList<>();
		for (Object nri: tempNris) {
			nris.add((NotifyRelationInfo) nri);
		}
		// The result combines the stored alarm detail with its notification relations.
		return new BillingAlarm(bal.getDetail(), nris);
	}

	/**
	 * 課金アラームを削除します。
	 * @param alarmId アラームID
	 */
	public void removeBillingAlarm(String alarmId)
			throws CloudManagerFault, NamingException, FinderException, CreateException, NotifyNotFound,
			HinemosUnknown, EJBException, RemoveException {
		m_log.debug("removeBillingAlarm");
		BillingAlarmLocalHome home = BillingAlarmUtil.getLocalHome();
		BillingAlarmPK pk = new BillingAlarmPK(alarmId);
		BillingAlarmLocal bal = home.findByPrimaryKey(pk);
		// 取得対象が自分か自分の子供のものでなければ取得禁止
		CloudUser currentCu = getCurrentCloudUserInfo();
		// Uses the same ownership rule as findBillingAlarm, so a user may delete only alarms it
		// may also read.
		if (currentCu.getParentCloudUserId() == null) {
			boolean match = false;
			CloudUser[] children = findCloudUsers(new Filter[]{new Filter("parentCloudUserId", currentCu.getCloudUserId())});
			List<CloudUser> targets = new ArrayList<>(Arrays.asList(children));
			targets.add(currentCu);
			for (CloudUser cu: targets) {
				if (bal.getCloudUserId().equals(cu.getCloudUserId())) {
					match = true;
					break;
				}
			}
			if (!match) {
				throw new FinderException("Not found " + bal.getAlarmId());
			}
		} else {
			if (currentCu != null && !bal.getCloudUserId().equals(currentCu.getCloudUserId())) {
				throw new FinderException("Not found " + bal.getAlarmId());
			}
		}
		//通知情報の削除
		NotifyControllerLocal nc = NotifyControllerUtil.getLocalHome().create();
		// Relations are deleted before the alarm row. If this call throws, the alarm stays in
		// place with its relations still attached.
		nc.deleteNotifyRelation(bal.getNotifyGroupId());

		// Removal goes by the primary key that was built from the given alarm id.
		home.remove(pk);
	}

	/**
	 * 課金アラームを全て取得します。
	 * @return 課金アラーム一覧
	 */
	public BillingAlarm[] findAllBillingAlarm()
			throws NamingException, FinderException, HinemosUnknown, NotifyNotFound, CreateException, CloudManagerFault {
		m_log.debug("findAllBillingAlarm");
		// 取得対象が自分か自分の子供のものでなければ取得禁止
		CloudUser currentCu = getCurrentCloudUserInfo();
		// The list stays empty only for a user that has a parent. For a top-level user it always
		// holds at least the user itself, and that emptiness is what selects the branch in the
		// loop below.
		List<CloudUser> targets = Collections.emptyList();
		if (currentCu.getParentCloudUserId() == null) {
			CloudUser[] children = findCloudUsers(new Filter[]{new Filter("parentCloudUserId", currentCu.getCloudUserId())});
			targets = new ArrayList<>(Arrays.asList(children));
			targets.add(currentCu);
		}

		BillingAlarmLocalHome home = BillingAlarmUtil.getLocalHome();
		// Every alarm is loaded and filtered in memory against the owner ids. For example, a child
		// C1 keeps only alarms owned by C1, while its parent P keeps alarms owned by P, C1 or C2.
		Collection<?> col = home.findAll();
		NotifyControllerLocal nc = NotifyControllerUtil.getLocalHome().create();
		List<BillingAlarm> bas = new ArrayList<>();
		for (Iterator<?> iter = col.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			BillingAlarmLocal bal = (BillingAlarmLocal) obj;
			// Child-user branch: only alarms owned by the caller are kept.
			if (targets.isEmpty()) {
				if (bal.getCloudUserId().equals(currentCu.getCloudUserId())) {
					// 通知を取得
					List tempNris = nc.getNotifyRelation(bal.getNotifyGroupId());
					List<NotifyRelationInfo> nris = new ArrayList<>();
					for (Object nri: tempNris) {
						nris.add((NotifyRelationInfo) nri);
					}
					bas.add(new BillingAlarm(bal.getDetail(), nris));
				}
			} else {
				for (CloudUser cu: targets) {
					if (bal.getCloudUserId().equals(cu.getCloudUserId())) {
						// 通知を取得
						List tempNris = nc.getNotifyRelation(bal.getNotifyGroupId());
						List<NotifyRelationInfo> nris = new ArrayList<>();
						for (Object nri: tempNris) {
							nris.add((NotifyRelationInfo) nri);
						}
						bas.add(new BillingAlarm(bal.getDetail(), nris));
						// Stopping at the first matching owner means each alarm is added at most
						// once, even if an owner id appears twice in the target list.
						break;
					}
				}
			}
		}
		// When no alarms match, the result is an empty array, not null.
		return bas.toArray(new BillingAlarm[0]);
	}

	/**
	 * 課金アラームを更新します。
	 * @param billingAlarm 課金アラーム
	 */
	public void modifyBillingAlarm(BillingAlarm billingAlarm)
			throws NamingException, FinderException, CreateException, HinemosUnknown, NotifyNotFound, CloudManagerFault {
		m_log.debug("modifyBillingAlarm");
		BillingAlarmLocalHome home = BillingAlarmUtil.getLocalHome();
		// The row is located by the primary key inside the submitted alarm's table data, so that
		// table data must carry the alarm id.
		BillingAlarmLocal bal = home.findByPrimaryKey(billingAlarm.getTableData().getPrimaryKey());
		// 取得対象が自分か自分の子供のものでなければ取得禁止
		CloudUser currentCu = getCurrentCloudUserInfo();
		// Uses the same ownership rule as findBillingAlarm, applied before any field is written.
		if (currentCu.getParentCloudUserId() == null) {
			boolean match = false;
			CloudUser[] children = findCloudUsers(new Filter[]{new Filter("parentCloudUserId", currentCu.getCloudUserId())});
			List<CloudUser> targets = new ArrayList<>(Arrays.asList(children));
			targets.add(currentCu);
			for (CloudUser cu: targets) {
				if (bal.getCloudUserId().equals(cu.getCloudUserId())) {
					match = true;
					break;
				}
			}
			if (!match) {
				throw new FinderException("Not found " + billingAlarm.getAlarmId());
			}
		} else {
			if (currentCu != null && !bal.getCloudUserId().equals(currentCu.getCloudUserId())) {
				throw new FinderException("Not found " + billingAlarm.getAlarmId());
			}
		}

		// This is a partial update: each field is written only when it is non-null, so a null in
		// the request leaves the stored value unchanged. As a result, none of these fields can be
		// cleared to null through this method.
		if (billingAlarm.getAlarmName() != null) {
			bal.setAlarmName(billingAlarm.getAlarmName());
		}
		if (billingAlarm.getDescription() != null) {
			bal.setDescription(billingAlarm.getDescription());
		}
		if (billingAlarm.getTarget() != null) {
			bal.setTarget(billingAlarm.getTarget());
		}
		if (billingAlarm.getThresholdInfoLimit() != null) {
			bal.setThresholdInfoLimit(billingAlarm.getThresholdInfoLimit());
		}
		if (billingAlarm.getThresholdWarnLimit() != null) {
			bal.setThresholdWarnLimit(billingAlarm.getThresholdWarnLimit());
		}
		if (billingAlarm.getValidFlg() != null) {
			// The null check uses the bean's getter, while the value written comes from its table
			// data.
			bal.setValidFlg(billingAlarm.getTableData().getValidFlg());
		}
		if (billingAlarm.getApplication() != null) {
			bal.setApplication(billingAlarm.getApplication());
		}
		// A non-null relation list replaces the whole set: every relation under the submitted
		// alarm's notify group id is deleted, then the new list is registered. An empty list still
		// triggers the delete. A null list leaves the relations untouched.
		if (billingAlarm.getNotifyRelationInfos() != null) {
			//通知情報の削除して一括登録
			NotifyControllerLocal nc = NotifyControllerUtil.getLocalHome().create();
			// The group id comes from the submitted alarm, not from the stored row loaded above.
			nc.deleteNotifyRelation(billingAlarm.getNotifyGroupId());

			nc.modifyNotifyRelation(billingAlarm.getNotifyRelationInfos(), billingAlarm.getNotifyGroupId());
		}
	}


	//クラウドユーザ

	public CloudUser createCloudUser(CloudUser cu) throws CloudManagerFault {
		m_log.debug("createCloudUser");
		// The submitted keys are checked by calling IAM GetUser with them. Invalid keys fail here,
		// and the user is not stored.
		try {
			AWSCredentials credentials = new BasicAWSCredentials(
					cu.getAccessKey(), cu.getSecretKey());
			AmazonIdentityManagement aim = new AmazonIdentityManagementClient(credentials);
			// The IAM endpoint is read from configuration, not taken from the SDK default.
			aim.setEndpoint(CloudPropertyConstants.aws_iam_endpoint.value());
			GetUserResult result = aim.getUser();
			User user = result.getUser();
			m_log.debug("Amazon Resource Name is " + user.getArn());
			//入力情報をDBに登録する
			CloudUserData cud = new CloudUserData(cu.getTableData());
			// The user's ARN becomes the cloud resource id. The backup methods below derive the
			// account id from it through AWSUtil.getAccountIdFromIAM, so the backup filters depend
			// on this value.
			cud.setCloudResourceId(user.getArn());
			// The first cloud type returned supplies the cloud id. If no cloud type exists,
			// indexing the empty array throws, and the catch below wraps that in
			// CloudManagerFault.
			cud.setCloudId(this.findAllCloudType()[0].getCloudId());
			CloudUserLocalHome home = CloudUserUtil.getLocalHome();
			CloudUserLocal local = home.create(cud);

			// The user is rebuilt from the stored detail, so any values filled in during creation
			// appear in the result.
			CloudUserData newCud = new CloudUserData(local.getDetail());
			return new CloudUser(newCud);
		} catch (CloudManagerFault e) {
			// An existing CloudManagerFault is rethrown unchanged so it is not wrapped a second
			// time.
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * A plain primary-key lookup with no check against the calling user.
	 */
	public CloudUser findCloudUser(String cloudUserId) throws NamingException, FinderException, ValidationFault {
		m_log.debug("findCloudUser");
		//検索(EJB)
		CloudUserLocalHome home = CloudUserUtil.getLocalHome();
		CloudUserLocal cul = home.findByPrimaryKey(new CloudUserPK(cloudUserId));
		return new CloudUser(cul.getDetail());
	}

	/**
	 * The array is sized from the collection, so the index fills it exactly. An empty match yields
	 * an empty array.
	 */
	public CloudUser[] findCloudUsers(Filter[] filters) throws NamingException, FinderException {
		m_log.debug("findCloudUsers");
		//検索(EJB)
		CloudUserLocalHome home = CloudUserUtil.getLocalHome();
		Collection<?> col = home.findByFilter(filters);
		CloudUser[] cus = new CloudUser[col.size()];
		int i = 0;
		for (Iterator<?> iter = col.iterator(); iter.hasNext(); ){
			Object obj = iter.next();
			CloudUserLocal cu = (CloudUserLocal) obj;
			cus[i] = new CloudUser(cu.getDetail());
			i++;
		}
		return cus;
	}

	/**
	 * クラウドユーザを削除します。
	 * 子ユーザも削除されます。
	 */
	public void removeCloudUser(String cloudUserId)
			throws NamingException, RemoveException, FinderException, ValidationFault {
		// Deletion runs as a single JDBC statement instead of going through the entity home, so
		// the user and its direct children go in one step.
		m_log.debug("removeCloudUser");

		// 対象のテーブルからレコードを一括削除します。
		PersistenceManager.EntityTypeInfo ti = PersistenceUtil.getPersistenceManager()
				.getEntityTypeInfo(CloudUserBean.class);
		// Without entity metadata for the cloud user bean, no table or column names are available
		// and the method stops here.
		if (ti == null) {
			throw new IllegalStateException(CloudUserBean.class.getName());
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			// The connection comes from the default data source found through the session context,
			// which must already be set.
			DataSource ds = (DataSource) this.context.lookup("java:DefaultDS");
			conn = ds.getConnection();

			// Table and column names come from the persistence metadata, so the SQL follows the
			// bean's mapping.
			PersistenceManager.BeanPropInfo cloudUserIdColumn = ti.getPropInfo("cloudUserId");
			PersistenceManager.BeanPropInfo parentCloudUserIdColumn = ti.getPropInfo("parentCloudUserId");

			// SQLを構築
			StringBuilder deleteSql = new StringBuilder("DELETE FROM ")
				.append(ti.tableName()).append(" WHERE ")
				.append(cloudUserIdColumn.cloumnName()).append(" = ? or ")
				.append(parentCloudUserIdColumn.cloumnName()).append(" = ?");
			// The statement deletes rows whose own id or parent id equals the argument. For
			// example, removing P deletes P together with children C1 and C2, while grandchildren
			// of P are not matched.
			String deleteCommand = deleteSql.toString();

			stmt = conn.prepareStatement(deleteCommand);
			stmt.setString(1, cloudUserId);
			stmt.setString(2, cloudUserId);

			// Both placeholders are bound to the same id before execution.
			int deleted = stmt.executeUpdate();

			// Zero affected rows means neither the user nor any child existed, which is reported
			// as a RemoveException.
			if (deleted == 0) {
				String msg = "cloudUserId : " + cloudUserId + " not found.";
				throw new RemoveException(msg);
			}
		} catch (SQLException e) {
			// A SQL failure becomes an EJBException that carries only the message text.
			m_log.error("remove() error : " + cloudUserId + " SQLException");
			throw new EJBException(e.getMessage());
		} finally {
			// Closing happens in the finally block, so the statement and connection are released
			// on both success and failure.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				m_log.error("remove() error : " + cloudUserId + " SQLException");
				throw new EJBException(e.getMessage());
			}
			// This debug line is reached whenever closing succeeds, whether or not the delete
			// itself succeeded.
			m_log.debug("remove() end : " + cloudUserId);
		}
	}

	/**
	 * Returns every cloud user with no caller-based filtering.
	 */
	public CloudUser[] findAllCloudUser() throws NamingException, FinderException {
		//検索(EJB)
		CloudUserLocalHome home = CloudUserUtil.getLocalHome();
		Collection<?> col = home.findAll();
		CloudUser[] cus = new CloudUser[col.size()];
		int i = 0;
		for (Iterator<?> iter = col.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			CloudUserLocal cu = (CloudUserLocal) obj;
			cus[i] = new CloudUser(cu.getDetail());
			i++;
		}
		return cus;
	}

	/**
	 * Another partial update in which null fields are skipped. Unlike createCloudUser, new keys
	 * are stored here without an IAM call.
	 */
	public void modifyCloudUser(CloudUser cu) throws NamingException, FinderException, NotifyNotFound, CreateException {
		m_log.debug("modifyCloudUser");
		//更新(EJB)
		CloudUserLocalHome home = CloudUserUtil.getLocalHome();
		CloudUserLocal cul = home.findByPrimaryKey(cu.getTableData().getPrimaryKey());
		if (cu.getCloudUserName() != null) {
			cul.setCloudUserName(cu.getCloudUserName());
		}
		if (cu.getDescription() != null) {
			cul.setDescription(cu.getDescription());
		}
		if (cu.getAccessKey() != null) {
			cul.setAccessKey(cu.getAccessKey());
		}
		if (cu.getSecretKey() != null) {
			cul.setSecretKey(cu.getSecretKey());
		}
	}

	//クラウド種別

	public CloudType[] findAllCloudType() throws CloudManagerFault {
		// Any failure is wrapped in CloudManagerFault. Several methods take element 0 of the
		// result as the cloud id.
		try {
			//検索(EJB)
			CloudTypeLocalHome home = CloudTypeUtil.getLocalHome();
			Collection<?> col = home.findAll();
			CloudType[] cus = new CloudType[col.size()];
			int i = 0;
			for (Iterator<?> iter = col.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				CloudTypeLocal cu = (CloudTypeLocal) obj;
				cus[i] = new CloudType(cu.getDetail());
				i++;
			}
			return cus;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}
	//セキュリティグループ

	/**
	 * セキュリティグループの追加は未サポートです。
	 */
	public SecurityGroup addSecurityGroup(String regionName, SecurityGroup sg)
			throws CloudManagerFault, NamingException, FinderException, CreateException {
		// Throws for every call, and nothing is looked up or contacted first.
		throw new UnsupportedOperationException();
	}

	/**
	 * セキュリティグループの削除は未サポートです。
	 */
	public void removeSecurityGroup(String regionName, String securityGroupId)
	throws CloudManagerFault, NamingException, FinderException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns every security group visible to the caller's keys in the region.
	 */
	public SecurityGroup[] getSecurityGroupsByRegion(String regionName) throws CloudManagerFault, NamingException, FinderException {
		m_log.debug("getSecurityGroupsByRegion");
	    //ユーザの情報を取得
	    CloudUser user = getCurrentCloudUserInfo();

	    // The client is built from the caller's own access and secret keys for the given region.
	    AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	            new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), regionName);

	    List<com.amazonaws.services.ec2.model.SecurityGroup> awsSgs = new ArrayList<com.amazonaws.services.ec2.model.SecurityGroup>();
	    try {
		    //リージョンのセキュリティグループを取得
		    DescribeSecurityGroupsResult dsgResult = ec2.describeSecurityGroups();
		    awsSgs = dsgResult.getSecurityGroups();
	    } catch (AmazonServiceException e) {
	    	throw new CloudManagerFault(e);
	    }

		List<SecurityGroup> groups = new ArrayList<>();
        for (com.amazonaws.services.ec2.model.SecurityGroup awsSg: awsSgs) {
        	// Each EC2 group is converted together with the region name so the result records
        	// where it came from.
        	SecurityGroup sg = SecurityGroupUtil.convertToSecrurityGroup(regionName, awsSg);
           	groups.add(sg);
        }
        return groups.toArray(new SecurityGroup[0]);
	}

	/**
	 * セキュリティグループを取得します。
	 * @param regionName リージョン
	 * @param filters フィルタ
	 * @return セキュリティグループ一覧
	 */
	public SecurityGroup[] getSecurityGroups(String regionName, Filter[] filters) throws CloudManagerFault {
		m_log.debug("getSecurityGroups");
	    //ユーザの情報を取得
	    CloudUser user = getCurrentCloudUserInfo();

	    AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	            new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), regionName);

	    List<com.amazonaws.services.ec2.model.SecurityGroup> awsSgs = new ArrayList<com.amazonaws.services.ec2.model.SecurityGroup>();
	    try {
	    	DescribeSecurityGroupsRequest awsRequest = new DescribeSecurityGroupsRequest();
            // Each Filter becomes an EC2 filter with the same name and values. The filters array
            // must not be null, and the NullPointerException a null array causes is not caught
            // here.
            for (Filter f: filters) {
            	com.amazonaws.services.ec2.model.Filter awsFilter = new com.amazonaws.services.ec2.model.Filter(f.getName(), f.getValues());
            	awsRequest.getFilters().add(awsFilter);
            }
		    //リージョンのセキュリティグループを取得
		    DescribeSecurityGroupsResult dsgResult = ec2.describeSecurityGroups(awsRequest);
		    awsSgs = dsgResult.getSecurityGroups();
	    } catch (AmazonServiceException e) {
	    	throw new CloudManagerFault(e);
	    }

		List<SecurityGroup> groups = new ArrayList<>();
        for (com.amazonaws.services.ec2.model.SecurityGroup awsSg: awsSgs) {
        	SecurityGroup sg = SecurityGroupUtil.convertToSecrurityGroup(regionName, awsSg);
           	groups.add(sg);
        }
        return groups.toArray(new SecurityGroup[0]);
	}

	/**
	 * パーミッションの追加は未サポートです。
	 */
	public IpPermission authorizeIpPermission(String regionName, String securityGroupId, IpPermission permission)
		throws CloudManagerFault, NamingException, FinderException, CreateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * パーミッションの削除は未サポートです。
	 */
	public void revokeIpPermission(String regionName, String securityGroupId, IpPermission permission)
		throws CloudManagerFault, NamingException, FinderException {
		throw new UnsupportedOperationException();
	}

	//リソース情報

	/**
	 * AZ情報を取得します。
	 * @return AZ情報
	 * @throws CloudManagerFault
	 */
	public AvailabilityZone[] getAvailabilityZones(String region) throws CloudManagerFault {
		m_log.debug("getAvailabilityZones");
		CloudUser user = null;
		// Caller resolution failures are wrapped again so this method throws only
		// CloudManagerFault.
		try {
			user = this.getCurrentCloudUserInfo();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}

		// The zone request object performs the call with the caller's record, and the region is
		// set on it before execution.
		DescribeAvailabilityZonesRequest request = new DescribeAvailabilityZonesRequest();
		request.setRegion(region);
		return request.execute(user).getAvailabilityZones().toArray(new AvailabilityZone[0]);
	}

	/**
	 * イメージ一覧を取得します。
	 * @return イメージ一覧
	 * @throws CloudManagerFault
	 */
	public Image[] getImages(String region, Filter[] filters) throws CloudManagerFault {
		m_log.debug("getImageList");
		CloudUser user = null;
		try {
			user = this.getCurrentCloudUserInfo();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}

		DescribeImagesRequest request = new DescribeImagesRequest();
		request.setRegion(region);
		// The filters are passed as a fixed-size list view of the array, and a null array fails
		// here.
		request.setFilters(Arrays.asList(filters));
		return request.execute(user).getImages().toArray(new Image[0]);
	}

	/**
	 * インスタンスタイプ一覧を取得します。
	 * @return インスタンスタイプ一覧
	 * @throws CloudManagerFault
	 */
	public String[] getAllInstanceType() throws CloudManagerFault {
		m_log.debug("getInstanceTypes");
		CloudUser user = null;
		try {
			user = this.getCurrentCloudUserInfo();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}

		// No region is set on this request; only the user is passed.
		DescribeInstaceTypesRequest request = new DescribeInstaceTypesRequest();
		return request.execute(user).getInstanceTypes().toArray(new String[0]);
	}

	/**
	 * キーペア一覧を取得します。
	 * @return キーペア一覧
	 * @throws CloudManagerFault
	 */
	public KeyPair[] getKeyNames(String region) throws CloudManagerFault {
		m_log.debug("getKeyNames");
		CloudUser user = null;
		try {
			user = this.getCurrentCloudUserInfo();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}

		// Key pairs are listed for the given region using the caller's record.
		DescribeKeyPairsRequest request = new DescribeKeyPairsRequest();
		request.setRegion(region);
		return request.execute(user).getKeyPairs().toArray(new KeyPair[0]);
	}

	//リストアとかバックアップ系
	//インスタンスバックアップ

	/**
	 * インスタンスのバックアップを作成します。
	 * @param backup バックアップ情報
	 * @return バックアップ情報
	 * @throws CloudManagerFault
	 */
	public CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest backup)
			throws CloudManagerFault, NamingException, FinderException, NotifyNotFound, CreateException, ValidationFault {
		m_log.debug("createInstanceBackup");
		// The backup record is filled in stages: first request fields, then the availability zone
		// from the stored instance row, the key name from EC2, node details from the repository,
		// and finally the image id and ownership after the image is created.
		CloudInstanceBackupData data = new CloudInstanceBackupData();
		data.setRegion(backup.getRegion());
		data.setInstanceId(backup.getInstanceId());
		data.setDescription(backup.getDescription());
		data.setImageName(backup.getImageName());

		CloudUser user = this.getCurrentCloudUserInfo();
	    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), backup.getRegion());
	    try {
			Filter f1 = new Filter("region", backup.getRegion());
			Filter f2 = new Filter("instanceId", backup.getInstanceId());

			// The first stored instance row matching region and instance id is used. If none
			// exists, next() throws NoSuchElementException, which the catch below wraps in
			// CloudManagerFault.
			CloudInstanceLocal cloudInstanceLocal =
					(CloudInstanceLocal) CloudInstanceUtil.getLocalHome().findByFilter(new Filter[]{f1, f2}).iterator().next();
			data.setAvailabilityZone(cloudInstanceLocal.getAvailabilityZone());

	    	//インスタンス情報の取得
	    	com.amazonaws.services.ec2.model.DescribeInstancesRequest request = new com.amazonaws.services.ec2.model.DescribeInstancesRequest()
	    			.withInstanceIds(backup.getInstanceId());
	    	com.amazonaws.services.ec2.model.DescribeInstancesResult result = ec2.describeInstances(request);
	    	// The instance is taken as the first one in the first reservation of the describe
	    	// result.
	    	Instance instance = result.getReservations().get(0).getInstances().get(0);
	    	data.setKeyName(instance.getKeyName());

    		//ノード情報の取得
    		NodeInfo nodeInfo = RepositoryControllerUtil.getLocalHome().create().getNode(cloudInstanceLocal.getFacilityId());
    		data.setFacilityId(nodeInfo.getFacilityId());
    		data.setFacilityName(nodeInfo.getFacilityName());
    		data.setNodeName(nodeInfo.getNodeName());
	    } catch (Exception e) {
	    	throw new CloudManagerFault(e);
	    }

	    CloudInstanceBackup image = null;

	    CreateImageRequest createImageRequest
	    	= new CreateImageRequest().withInstanceId(backup.getInstanceId())
		    	.withName(backup.getImageName())
		    	.withDescription(backup.getDescription())
		    	.withNoReboot(backup.getNoReboot());
	    // When EBS volumes are excluded, every non-root device is mapped with noDevice so the
	    // image captures only the root device. For example, with root /dev/sda1 and an extra
	    // /dev/sdf, the request carries a single mapping: /dev/sdf with noDevice.
	    if (!backup.getWithEBSVolume()) { //EBSのルートデバイス以外は除くため,${DEVICE_NAME}=noDevice作成
 			DescribeInstanceAttributeRequest describeInstanceAttributeRequest = new DescribeInstanceAttributeRequest();
 			describeInstanceAttributeRequest.setInstanceId(backup.getInstanceId());
 			// The same request object is reused for two calls, first asking for the root device
 			// name and then for the block device mappings.
 			describeInstanceAttributeRequest.setAttribute(InstanceAttributeName.RootDeviceName);

 			DescribeInstanceAttributeResult describeInstanceAttributeResult = ec2.describeInstanceAttribute(describeInstanceAttributeRequest);
 			String rootDeviceName = describeInstanceAttributeResult.getInstanceAttribute().getRootDeviceName();//ルートデバイスの取得

 			describeInstanceAttributeRequest.setAttribute(InstanceAttributeName.BlockDeviceMapping);//ブロックデバイスの取得
 			describeInstanceAttributeResult = ec2.describeInstanceAttribute(describeInstanceAttributeRequest);

 			List<BlockDeviceMapping> blockDeviceMappings = new ArrayList<>();
 			for (InstanceBlockDeviceMapping instanceBlockDeviceMapping
 					: describeInstanceAttributeResult.getInstanceAttribute().getBlockDeviceMappings()) {
 				// The root device is skipped so it stays in the image.
 				if (instanceBlockDeviceMapping.getDeviceName().equals(rootDeviceName)) {
 					continue;
 				}
 				BlockDeviceMapping blockDeviceMapping = new BlockDeviceMapping();
 				blockDeviceMapping.setDeviceName(instanceBlockDeviceMapping.getDeviceName());
 				// The EC2 API treats an empty noDevice value as suppressing that device in the
 				// image.
 				blockDeviceMapping.setNoDevice("");
 				blockDeviceMappings.add(blockDeviceMapping);
 			}
 			createImageRequest.setBlockDeviceMappings(blockDeviceMappings);
	    }
	    // The image id is recorded as soon as createImage returns, so the catch below knows
	    // whether an image exists that must be deregistered.
	    String imageId = null;
	    try {
		    CreateImageResult createImageResult = ec2.createImage(createImageRequest);
		    imageId = createImageResult.getImageId();
		    // The source instance is tagged on the image under the key exactly as written here.
		    AWSUtil.addTag(ec2, createImageResult.getImageId(), "SouceInstanceId", backup.getInstanceId());

		    //イメージ情報の取得
		    com.amazonaws.services.ec2.model.DescribeImagesRequest describeImagesRequest = new com.amazonaws.services.ec2.model.DescribeImagesRequest()
		    		.withImageIds(createImageResult.getImageId());
			com.amazonaws.services.ec2.model.DescribeImagesResult describeImagesResult = ec2.describeImages(describeImagesRequest);
			// The new image is described again so its type and platform can be put on the returned
			// bean.
			com.amazonaws.services.ec2.model.Image awsImage = describeImagesResult.getImages().get(0);

			data.setImageId(awsImage.getImageId());
			data.setCloudId(this.findAllCloudType()[0].getCloudId());
			data.setCloudUserId(user.getCloudUserId());
			data.setRestoreStatus(RestoreStatus.available.number());
			// The account id comes from the caller's stored ARN and, with image id and region,
			// forms the backup's primary key used by removeInstanceBackup.
			data.setCloudAccountId(AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()));

			CloudInstanceBackupLocalHome home = CloudInstanceBackupUtil.getLocalHome();
			CloudInstanceBackupLocal local = home.create(data);
			// Image type and platform are set only on the returned bean, not on the stored row.
			image = new CloudInstanceBackup(local.getDetail());
			image.setImageType(awsImage.getImageType());
			image.setPlatform(awsImage.getPlatform());
		} catch (Exception e) {
			// If anything after image creation fails, including the database insert, the new image
			// is deregistered before the fault is thrown. Failures in the device attribute lookups
			// above happen outside this try and propagate unwrapped.
			if (imageId != null) {
				DeregisterImageRequest deregisterImageRequest = new DeregisterImageRequest()
					.withImageId(imageId);
				ec2.deregisterImage(deregisterImageRequest);
			}
			throw new CloudManagerFault(e);
		}
		return image;
	}

	/**
	 * インスタンスのバックアップを検索します。
	 * @param region リージョンID
	 * @param imageId イメージID
	 * @return バックアップ情報
	 */
	public CloudInstanceBackup findInstanceBackup(String region, String imageId)
			throws CloudManagerFault, NamingException, FinderException {
		m_log.debug("findInstanceBackup");
		// 対象のイメージを調べる
	    final CloudUser user = this.getCurrentCloudUserInfo();
	    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);

	    try {
	    	// Backups are filtered by region, image id and the caller's account id, and the first
	    	// match is returned. An empty list makes get(0) throw IndexOutOfBoundsException, which
	    	// the FinderException catch does not cover.
	    	List<CloudInstanceBackup> images = InstanceBackupUtil.getInstanceBackup(ec2, new Filter("region", region), new Filter("imageId", imageId), new Filter("cloudAccountId", AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId())));
		    // 先頭のイメージを返す
	    	return images.get(0);
	    } catch (FinderException e) {
	    	Logger logger = Logger.getLogger(getClass());
	    	logger.debug("Not exist backup(" + imageId + ").");
			throw new CloudManagerFault(e);
	    }
	}

	/**
	 * インスタンスのバックアップを取得します。
	 * @return インスタンスのバックアップ一覧
	 */
	public CloudInstanceBackup[] findInstanceBackupsByRegion(String regionName)
			throws CloudManagerFault, NamingException, FinderException {
		// Delegates using the calling user.
		return findInstanceBackupsByRegion(getCurrentCloudUserInfo(), regionName);
	}

	/**
	 * インスタンスのバックアップを取得します。
	 * @return インスタンスのバックアップ一覧
	 */
	public CloudInstanceBackup[] findInstanceBackupsByRegion(CloudUser user, String regionName)
			throws CloudManagerFault, NamingException, FinderException {
		// Uses the keys and account of whichever user is passed in, without consulting the
		// session.
		final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
		    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), regionName);
		try {
			// Matches by region and the account id taken from that user's ARN.
			List<CloudInstanceBackup> images = InstanceBackupUtil.getInstanceBackup(ec2, new Filter("region", regionName), new Filter("cloudAccountId", AWSUtil.getAccountIdFromIAM(user.getCloudResourceId())));
			return images.toArray(new CloudInstanceBackup[0]);
		} catch (FinderException e) {
			Logger logger = Logger.getLogger(getClass());
			logger.debug("Any backup lacked.");
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * インスタンスのバックアップを削除します。
	 * @param imageId イメージID
	 */
	public void removeInstanceBackup(String region, String imageId)
			throws NamingException, RemoveException, FinderException, ValidationFault, CreateException, CloudManagerFault {
		// A backup row that is not found only produces a debug log, and the method then returns
		// without touching EC2.
		m_log.debug("removeInstanceBackup");
		// 対象のDBレコードを調べる
		CloudInstanceBackupLocal local = null;
		CloudInstanceBackupLocalHome home = CloudInstanceBackupUtil.getLocalHome();
		try {
			// The key is built from the image id, the caller's account id and the region, in that
			// order.
			local = home.findByPrimaryKey(new CloudInstanceBackupPK(imageId, AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()), region));
		} catch (FinderException e) {
			Logger logger = Logger.getLogger(getClass());
			logger.debug("Not exist storage(" + imageId + ").");
		}

		if (local != null) {
			CloudUser user = this.getCurrentCloudUserInfo();
		    AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
		    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
			com.amazonaws.services.ec2.model.Image image = null;
			try {
				// The image is described before deregistration so its block device mappings are
				// still available afterwards for snapshot cleanup.
				com.amazonaws.services.ec2.model.DescribeImagesResult result = ec2.describeImages(new com.amazonaws.services.ec2.model.DescribeImagesRequest().withImageIds(imageId));
				if (!result.getImages().isEmpty()) {
					image = result.getImages().get(0);
					ec2.deregisterImage(new DeregisterImageRequest(imageId));
				}
			} catch (AmazonServiceException e) {
				// EC2上に存在しない場合は無視
				if (!AWSErrorCode.InvalidAMIID_NotFound.label().equals(e.getErrorCode())) {
					throw e;
				}
			}

			if (image != null) {
				// Only mappings with an EBS part carry a snapshot. The others are skipped, and
				// snapshot errors never prevent the row removal that follows.
				for (BlockDeviceMapping bdm: image.getBlockDeviceMappings()) {
					if (bdm.getEbs() == null) {
						continue;
					}
					try {
						ec2.deleteSnapshot(new DeleteSnapshotRequest(bdm.getEbs().getSnapshotId()));
					} catch (AmazonServiceException e) {
						if (!AWSErrorCode.InvalidSnapshot_NotFound.label().equals(e.getErrorCode())) {
							// スナップショットが存在しない場合以外はログ出力のみ
							Logger logger = Logger.getLogger(getClass());
							logger.error(e.getMessage(), e);
						}
					}
				}
			}
			// DBからバックアップレコードを削除
			home.remove(local.getPrimaryKey());
		}
	}

	/**
	 * インスタンスのバックアップを取得します。
	 * @return インスタンスのバックアップ一覧
	 */
	public CloudInstanceBackup[] findAllInstanceBackup()
			throws NamingException, FinderException, CloudManagerFault {
		// Reads database rows only, with no EC2 call.
		m_log.debug("findAllInstanceBackup");
		CloudInstanceBackupLocal local = null;
		CloudInstanceBackupLocalHome home = CloudInstanceBackupUtil.getLocalHome();
		List<CloudInstanceBackup> backups = new ArrayList<>();
		// Every stored instance backup for the caller's account is returned, across all regions.
		for (Object o: home.findByFilter(new Filter[]{new Filter("cloudAccountId", AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()))})) {
			local = (CloudInstanceBackupLocal) o;
			backups.add(new CloudInstanceBackup(local.getDetail()));
		}
		return backups.toArray(new CloudInstanceBackup[0]);
	}

	//ストレージバックアップ

	/**
	 * ストレージのバックアップを作成します。
	 * @param backup バックアップ情報
	 * @return バックアップ情報
	 * @throws CloudManagerFault
	 */
	public CloudStorageBackup createStorageBackup(CloudStorageBackup backup)
			throws CloudManagerFault, NamingException, FinderException, NotifyNotFound, CreateException, ValidationFault {
		m_log.debug("createStorageBackup");
		CloudUser user = getCurrentCloudUserInfo();
	    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), backup.getRegion());
	    CloudStorageBackup snapshots = null;

	    // The snapshot is created first, and database work follows only after EC2 accepts it.
	    CreateSnapshotRequest createSnapshotRequest = new CreateSnapshotRequest().withVolumeId(backup.getStorageId())
	    	.withDescription(backup.getDescription());
	    CreateSnapshotResult createSnapshotResult = ec2.createSnapshot(createSnapshotRequest);
		// The source volume is tagged on the new snapshot under the key exactly as written here.
		AWSUtil.addTag(ec2, createSnapshotResult.getSnapshot().getSnapshotId(), "SouceStorageId", backup.getStorageId());

		String storageName = null;
		// The volume's tags are read by resource id, and the value of its Name tag, if any, is
		// copied as the storage name.
		com.amazonaws.services.ec2.model.Filter tagFilter = new com.amazonaws.services.ec2.model.Filter();
		tagFilter.setName("resource-id");
		tagFilter.setValues(Arrays.asList(backup.getStorageId()));
		DescribeTagsRequest tagsRequest = new DescribeTagsRequest().withFilters(tagFilter);
		DescribeTagsResult tagsResult = ec2.describeTags(tagsRequest);
		for (TagDescription tag: tagsResult.getTags()) {
			if (tag.getKey().equals("Name")) {
				storageName = tag.getValue();
				break;
			}
		}

	    Snapshot awsSnapshot = createSnapshotResult.getSnapshot();
	    // Without a snapshot in the result, no row is stored and null is returned.
	    if (awsSnapshot != null) {
	    	CloudStorageBackupLocalHome home = CloudStorageBackupUtil.getLocalHome();
	    	// Fields start from the submitted bean's table data and are then overlaid with the
	    	// snapshot id, owner, status and account.
	    	CloudStorageBackupData data = new CloudStorageBackupData(backup.getTableData());
		    data.setSnapshotId(awsSnapshot.getSnapshotId());
			// This overload writes a fixed cloud id, while the request-based overload uses the
			// first cloud type.
			data.setCloudId("AWS");
			data.setCloudUserId(user.getCloudUserId());
			data.setRestoreStatus(RestoreStatus.available.number());
			data.setCloudAccountId(AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()));
			if (storageName != null) {
				data.setStorageName(storageName);
			}
	    	CloudStorageBackupLocal local = home.create(data);
	    	snapshots = new CloudStorageBackup(local.getDetail());
		}
		return snapshots;
	}

	public CloudStorageBackup createStorageBackup(CreateStorageBackupRequest request)
			throws CloudManagerFault, NamingException, FinderException, NotifyNotFound, CreateException, ValidationFault {
		m_log.debug("createStorageBackup");
		CloudUser user = getCurrentCloudUserInfo();
	    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), request.getRegionName());

	    // The volume is described first so its availability zone and size can be stored with the
	    // backup. get(0) assumes the volume exists.
	    DescribeVolumesRequest describeVolumesRequest = new DescribeVolumesRequest()
			.withVolumeIds(request.getStorageId());
	    DescribeVolumesResult describeVolumesResult = ec2.describeVolumes(describeVolumesRequest);
	    Volume volume = describeVolumesResult.getVolumes().get(0);

	    CloudStorageBackup snapshots = null;

	    CreateSnapshotRequest createSnapshotRequest = new CreateSnapshotRequest().withVolumeId(request.getStorageId())
	    	.withDescription(request.getDescription());
	    // Snapshot creation and tagging follow the same steps as the bean-based overload.
	    CreateSnapshotResult createSnapshotResult = ec2.createSnapshot(createSnapshotRequest);
		AWSUtil.addTag(ec2, createSnapshotResult.getSnapshot().getSnapshotId(), "SouceStorageId", request.getStorageId());

		String storageName = null;
		com.amazonaws.services.ec2.model.Filter tagFilter = new com.amazonaws.services.ec2.model.Filter();
		tagFilter.setName("resource-id");
		tagFilter.setValues(Arrays.asList(request.getStorageId()));
		DescribeTagsRequest tagsRequest = new DescribeTagsRequest().withFilters(tagFilter);
		DescribeTagsResult tagsResult = ec2.describeTags(tagsRequest);
		for (TagDescription tag: tagsResult.getTags()) {
			if (tag.getKey().equals("Name")) {
				storageName = tag.getValue();
				break;
			}
		}

	    Snapshot awsSnapshot = createSnapshotResult.getSnapshot();
	    if (awsSnapshot != null) {
	    	// A fresh record is built here, and every stored field is set explicitly from the
	    	// request and the volume.
	    	CloudStorageBackupData data = new CloudStorageBackupData();
		    data.setSnapshotId(awsSnapshot.getSnapshotId());
			// The cloud id is the first cloud type's id, so an empty cloud type table fails at
			// this point.
			data.setCloudId(this.findAllCloudType()[0].getCloudId());

			data.setCloudUserId(user.getCloudUserId());
			data.setRestoreStatus(RestoreStatus.available.number());
			data.setCloudAccountId(AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()));
			data.setRestoreStatus(RestoreStatus.available.number());
			data.setDescription(request.getDescription());
			data.setAvailabilityZone(volume.getAvailabilityZone());
			data.setStorageSize(volume.getSize());
			data.setSnapshotName(request.getSnapshotName());
			data.setRegion(request.getRegionName());
			data.setStorageId(request.getStorageId());
			if (storageName != null) {
				data.setStorageName(storageName);
			}
			CloudStorageBackupLocalHome home = CloudStorageBackupUtil.getLocalHome();
	    	CloudStorageBackupLocal local = home.create(data);
	    	snapshots = new CloudStorageBackup(local.getDetail());
		}
		return snapshots;
	}

	/**
	 * ストレージのバックアップを検索します。
	 * @param region リージョンID
	 * @param snapshotId スナップショットID
	 * @return バックアップ情報
	 */
	public CloudStorageBackup findStorageBackup(String region, String snapshotId)
			throws NamingException, FinderException, ValidationFault, CloudManagerFault {
		m_log.debug("findStorageBackup");
		// 対象のスナップショットを調べる
	    final CloudUser user = this.getCurrentCloudUserInfo();
	    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
	    try {
			// Snapshots are filtered by region, snapshot id and the caller's account id. As with
			// instance backups, an empty list makes get(0) throw an index exception rather than a
			// CloudManagerFault.
			List<CloudStorageBackup> snapshots = StorageBackupUtil.getStorageBackup(ec2, new Filter("region", region), new Filter("snapshotId", snapshotId), new Filter("cloudAccountId", AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId())));
		    // 先頭のスナップショットを返す
	    	return snapshots.get(0);
	    } catch (FinderException e) {
	    	Logger logger = Logger.getLogger(getClass());
	    	logger.debug("Not exist backup(" + snapshotId + ").");
			throw new CloudManagerFault(e);
	    }
	}

	/**
	 * ストレージのバックアップを取得します。
	 * @return ストレージのバックアップ一覧
	 */
	public CloudStorageBackup[] findStorageBackupsByRegion(String regionName)
			throws NamingException, FinderException, ValidationFault, CloudManagerFault {
		// Delegates using the calling user.
		return findStorageBackupsByRegion(getCurrentCloudUserInfo(), regionName);
	}

	/**
	 * ストレージのバックアップを取得します。
	 * @return ストレージのバックアップ一覧
	 */
	public CloudStorageBackup[] findStorageBackupsByRegion(CloudUser user, String regionName)
			throws NamingException, FinderException, ValidationFault, CloudManagerFault {
		m_log.debug("findStorageBackups");

	    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
	    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), regionName);
	    try {
			// Uses the keys of the given user and the account id from its ARN.
			List<CloudStorageBackup> snapshots = StorageBackupUtil.getStorageBackup(ec2, new Filter("region", regionName), new Filter("cloudAccountId", AWSUtil.getAccountIdFromIAM(user.getCloudResourceId())));
			return snapshots.toArray(new CloudStorageBackup[0]);
	    } catch (FinderException e) {
	    	Logger logger = Logger.getLogger(getClass());
	    	logger.debug("Not exist backup in (" + regionName + ").");
			throw new CloudManagerFault(e);
	    }
	}

	/**
	 * ストレージのバックアップを削除します。
	 * @param snapshotId スナップショットID
	 */
	public void removeStorageBackup(String region, String snapshotId)
			throws NamingException, RemoveException, FinderException, ValidationFault, CreateException, CloudManagerFault {
		m_log.debug("removeStorageBackup");
		// 対象のDBレコードを調べる
		CloudStorageBackupLocal local = null;
		CloudStorageBackupLocalHome home = CloudStorageBackupUtil.getLocalHome();
		try {
			// The key is built from the snapshot id, the caller's account id and the region. A
			// missing row means nothing is deleted anywhere.
			local = home.findByPrimaryKey(new CloudStorageBackupPK(snapshotId, AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()), region));
		} catch (FinderException e) {
			Logger logger = Logger.getLogger(getClass());
			logger.debug("Not exist storage(" + snapshotId + ").");
		}
		if (local != null) {
			try {
				CloudUser user = this.getCurrentCloudUserInfo();
			    AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
			    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
				// The EC2 snapshot is deleted before the row. A snapshot already gone counts as
				// deleted, and any other service error is rethrown, leaving the row in place.
				ec2.deleteSnapshot(new DeleteSnapshotRequest(snapshotId));
			} catch (AmazonServiceException e) {
				if (!AWSErrorCode.InvalidSnapshot_NotFound.label().equals(e.getErrorCode())) {
					throw e;
				}
			}
			// DBからバックアップレコードを削除
			home.remove(local.getPrimaryKey());
		}
	}

	/**
	 * ストレージのバックアップを取得します。
	 * @return ストレージのバックアップ一覧
	 */
	public CloudStorageBackup[] findAllStorageBackup()
			throws NamingException, FinderException, CloudManagerFault {
		m_log.debug("findAllStorageBackup");
		CloudStorageBackupLocal local = null;
		CloudStorageBackupLocalHome home = CloudStorageBackupUtil.getLocalHome();
		List<CloudStorageBackup> backups = new ArrayList<>();
		// Database rows only, across all regions, filtered by the caller's account id.
		for (Object o: home.findByFilter(new Filter[]{new Filter("cloudAccountId", AWSUtil.getAccountIdFromIAM(this.getCurrentCloudUserInfo().getCloudResourceId()))})) {
			local = (CloudStorageBackupLocal) o;
			backups.add(new CloudStorageBackup(local.getDetail()));
		}
		return backups.toArray(new CloudStorageBackup[0]);
	}

	/**
	 * windowsのパスワードを取得します。
	 * @param region
	 * @param instanceId インスタンスID
	 * @return パスワード
	 * @throws CloudManagerFault
	 */
	public String getWindowsPassword(String region, String instanceId) throws CloudManagerFault {
		m_log.debug("getWindowsPassword");

		try {
		    final CloudUser user = this.getCurrentCloudUserInfo();
		    final AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
		    	new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
			// Returns the password data exactly as EC2 gives it, which is encrypted with the
			// instance's key pair and is not decrypted here.
			GetPasswordDataRequest request = new GetPasswordDataRequest().withInstanceId(instanceId);
			GetPasswordDataResult result = ec2.getPasswordData(request);
			return result.getPasswordData();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * スナップショットを取得します
	 * @param region リージョン
	 * @param filters フィルタ
	 * @return スナップショット一覧
	 * @throws CloudManagerFault
	 */
	public com.albelor.cloud.bean.Snapshot[] getSnapshots(String region, Filter[] filters) throws CloudManagerFault {
		m_log.debug("getSnapshots");
		CloudUser user = null;
		try {
			user = this.getCurrentCloudUserInfo();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
		// Region and filters are set on the snapshot request before it runs with the caller's
		// record.
		DescribeSnapshotsRequest request = new DescribeSnapshotsRequest();
		request.setRegion(region);
		request.setFilters(Arrays.asList(filters));
		return request.execute(user).getSnapshots().toArray(new com.albelor.cloud.bean.Snapshot[0]);
	}

	public String[] getAllVolumeType() throws CloudManagerFault {
		m_log.debug("getAllVoluemType");
		CloudUser user = null;
		try {
			// An existing CloudManagerFault passes through unchanged, and other failures are
			// wrapped.
			user = this.getCurrentCloudUserInfo();
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
		// No region is set; only the user is passed.
		DescribeVolumeTypesRequest request = new DescribeVolumeTypesRequest();
		return request.execute(user).getVolumeTypes().toArray(new String[0]);
	}

	public String[] getAllServiceName() throws CloudManagerFault {
		m_log.debug("getAllServiceName");
		// No user is resolved or passed to this request, so this method does not need the session
		// context.
		DescribeServiceNamesRequest request = new DescribeServiceNamesRequest();
		return request.execute(null).getServiceNames().toArray(new String[0]);
	}
}
