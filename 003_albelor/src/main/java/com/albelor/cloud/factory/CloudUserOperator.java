/*
 * Manages cloud user records through the session's entity manager: it creates accounts and users
 * from requests, edits a few of their fields, removes them, and looks them up by id, account
 * resource, role or login user. Each operation gets EntityManagerEx from SessionService.current(),
 * works on CloudUserDao entities and returns CloudUser beans built from them, so callers never
 * receive the entities. Creation fires a post-added event through the object registry after
 * persisting, and removal runs the delete inside a RemovedEventNotifier. Single-result lookups
 * that find nothing throw a CloudManagerFault from ErrorCode, while the list finders pass on
 * whatever the query yields.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.ErrorCode;
import com.albelor.cloud.Filter;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateCloudUserRequest;
import com.albelor.cloud.bean.ModifyCloudUserRequest;
import com.albelor.cloud.dao.CloudAccountResourceDao;
import com.albelor.cloud.dao.CloudUserDao;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.Transactional;
import com.albelor.cloud.persistence.Transactional.TransactionType;
import com.albelor.cloud.registry.IObjectChangedService;
import com.albelor.cloud.registry.ObjectRegistryService;
import com.albelor.fault.InvalidRole;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * Sets the transaction default for the whole class; the finders below override it with
 * TransactionType.Supported.
 */
@Transactional
public class CloudUserOperator implements ICloudUserOperator {
	@Override
	public CloudUser createCloudAccount(CreateCloudUserRequest request) throws CloudManagerFault {
		return createInternalCloudUser(request, CloudUserDao.CloudUserType.account);
	}

	@Override
	public CloudUser createCloudUser(CreateCloudUserRequest request) throws CloudManagerFault {
		return createInternalCloudUser(request, CloudUserDao.CloudUserType.user);
	}

	/**
	 * Shared by createCloudAccount and createCloudUser, which differ only in the CloudUserType
	 * stored. Every other field, including the keys and role id, is copied from the request as
	 * given.
	 */
	private CloudUser createInternalCloudUser(CreateCloudUserRequest request, CloudUserDao.CloudUserType type) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		// Checked before anything is built, so an unknown account resource id ends the call with
		// its own error code and nothing is persisted.
		CloudAccountResourceDao arDao = em.find(CloudAccountResourceDao.class, request.getAccountResourceId());
		if (arDao == null)
			throw ErrorCode.ACCOUNTRESOURCE_INVALID_ACCOUNTRESOURCE_NOT_FOUND.cloudManagerFault(request.getAccountResourceId());
		
		CloudUserDao cud = new CloudUserDao();
		cud.setCloudUserId(request.getCloudUserId());
		cud.setCloudUserName(request.getCloudUserName());
		cud.setAccountResource(arDao);
		cud.setCloudUserType(type);
		cud.setDescription(request.getDescription());
		cud.setAccessKey(request.getAccessKey());
		cud.setSecretKey(request.getSecretKey());
		cud.setRoleId(request.getRoleId());
		
		CloudUser cu = null;
		try	{
			// Under JPA, EntityExistsException may be thrown here or only at flush or commit. Only
			// the case thrown by persist itself becomes CLOUDUSER_ALREADY_EXIST.
			em.persist(cud);
			cu = new CloudUser(cud);
		} catch (EntityExistsException e) {
			throw ErrorCode.CLOUDUSER_ALREADY_EXIST.cloudManagerFault(cud.getCloudUserId());
		}
		
		try {
			// Listeners are notified only after persist has returned. A CloudManagerFault from
			// them passes through unchanged, and anything else is wrapped in InternalManagerError;
			// in either case the cloud user is not returned.
			ObjectRegistryService.registry().get(IObjectChangedService.class).firePostAddedEvent(null, CloudUser.class, cu);
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
		
		return cu;
	}

	@Override
	public void removeCloudUser(String cloudUserId) throws CloudManagerFault, InvalidRole {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		CloudUserDao dao = em.find(CloudUserDao.class, cloudUserId);
		if (dao == null)
			throw ErrorCode.CLOUDUSER_NOT_FOUND.cloudManagerFault(cloudUserId);
		
		// An account-type cloud user is first cleared from its account resource's account field.
		// User-type entries leave the resource untouched.
		if (dao.getCloudUserType() == CloudUserDao.CloudUserType.account)
			dao.getAccountResource().setAccount(null);
		
		// The CloudUser snapshot is built from the entity before em.remove, so the notifier holds
		// the removed user's data.
		try (
			RemovedEventNotifier<CloudUser> notifier = new RemovedEventNotifier<>(
					null, CloudUser.class, new CloudUser(dao))
		) {
			em.remove(dao);
			// This line is reached only when em.remove returns normally, so the notifier is marked
			// completed only for a removal that did not throw. Leaving the try block closes the
			// notifier in both cases.
			notifier.setCompleted();
		} 
	}

	@Override
	public CloudUser modifyCloudUser(ModifyCloudUserRequest request) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudUserDao cud = em.find(CloudUserDao.class, request.getCloudUserId());
		if (cud == null)
			throw ErrorCode.CLOUDUSER_NOT_FOUND.cloudManagerFault(request.getCloudUserId());
		
		// A null request field means leave that field unchanged, so no field can be cleared to
		// null here. Role, type and account resource cannot be edited through this method. The
		// changes go onto the entity from em.find, with no explicit persist or merge call.
		if(request.getCloudUserName() != null) cud.setCloudUserName(request.getCloudUserName());
		if(request.getDescription() != null) cud.setDescription(request.getDescription());
		if(request.getAccessKey() != null) cud.setAccessKey(request.getAccessKey());
		if(request.getSecretKey() != null) cud.setSecretKey(request.getSecretKey());
		
		return new CloudUser(cud);
	}

	/**
	 * Plain primary-key lookup. An unknown id throws CLOUDUSER_NOT_FOUND with that id instead of
	 * returning null.
	 */
	@Override
	@Transactional(TransactionType.Supported)
	public CloudUser findCloudUser(String cloudUserId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		CloudUserDao cud = em.find(CloudUserDao.class, cloudUserId);
		if (cud == null)
			throw ErrorCode.CLOUDUSER_NOT_FOUND.cloudManagerFault(cloudUserId);
		
		return new CloudUser(cud);
	}

	@Override
	@Transactional(TransactionType.Supported)
	public List<CloudUser> findCloudUserByAccountResource(String accountResourceId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		// Filters on the nested path accountResource.accountResourceId. Unlike creation, this
		// method does not check that the account resource exists.
		List<CloudUserDao> culs = em.findByFilter(CloudUserDao.class, new Filter("accountResource.accountResourceId", accountResourceId));
		
		List<CloudUser> cus = new ArrayList<>();
		for (CloudUserDao cud : culs)
			cus.add(new CloudUser(cud));
		
		return cus;
	}

	// ログイン中のユーザーとアカウントリソース（accountResourceId）に該当するクラウドユーザを検索
	@Override
	@Transactional(TransactionType.Supported)
	public List<CloudUser> findCloudUserByAccountResourceAndUserId(String accountResourceId, String hinemosUserId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		// Returns the resource's cloud users whose role contains the user. It returns every cloud
		// user of the resource when the user holds the ADMINISTRATORS role, or belongs to the role
		// of the cloud user set as that resource's account. DISTINCT drops duplicates that the
		// role joins can produce. Example: a user only in role R, where R is not the account's
		// role, sees just the cloud users whose roleId is R.
		Query query = em.createQuery(
				"SELECT DISTINCT c FROM CloudUserDao c"
				+ " JOIN c.accountResource a"
				+ " JOIN RoleEntity r ON c.roleId = r.roleId"
				+ " WHERE c.accountResource.accountResourceId = :accountResourceId"
				+ " AND (:userId IN (SELECT u.userId FROM r.userEntities u)"
				// 管理者の場合は指定したアカウントリソースIDのすべてのクラウドユーザを返す
				+ " OR EXISTS (SELECT u FROM UserEntity u JOIN u.roleEntities r"
				+ " WHERE u.userId = :userId AND r.roleId = :ADMINISTRATORS)"
				// アカウントリソースのアカウントに紐づくロールのユーザーの場合もすべてのクラウドユーザを返す
				+ " OR EXISTS (SELECT c FROM CloudUserDao c"
				+ " JOIN c.accountResource a JOIN RoleEntity r ON c.roleId = r.roleId JOIN r.userEntities u"
				+ " WHERE u.userId = :userId AND c.accountResource.accountResourceId = :accountResourceId"
				+ " AND c.cloudUserId = c.accountResource.account.cloudUserId))");

		query.setParameter("accountResourceId", accountResourceId);
		// The user id bound here comes from the current session's credential, and this one value
		// feeds all three user conditions in the query.
		query.setParameter("userId", SessionService.current().getHinemosCredential().getUserId());
		// Bound as a parameter and compared with roleId in the administrators check.
		query.setParameter("ADMINISTRATORS", "ADMINISTRATORS");
		
		@SuppressWarnings("unchecked")
		List<CloudUserDao> culs = query.getResultList();
		List<CloudUser> cus = new ArrayList<>();
		for (CloudUserDao cud : culs)
			cus.add(new CloudUser(cud));

		return cus;
	}

	@Override
	@Transactional(TransactionType.Supported)
	public CloudUser findCloudUserByUserIdAndRoleId(String hinemosUserId, String roleId) throws CloudManagerFault {
		// getSingleResult needs exactly one cloud user whose role has the given roleId and
		// contains the user. No match becomes CLOUDUSER_INVALID_NOT_RELAITED_HINEMOS_ACCOUNT with
		// both ids. More than one match raises JPA's NonUniqueResultException, which is not caught
		// here.
		try {
			EntityManagerEx em = SessionService.current().getEntityManagerEx();
			Query query = em.createQuery(
					"SELECT c FROM UserEntity u JOIN u.roleEntities r"
							+ " JOIN CloudUserDao AS c ON c.roleId = r.roleId"
							+ " WHERE u.userId = :userId AND r.roleId = :roleId");
			query.setParameter("userId", hinemosUserId);
			query.setParameter("roleId", roleId);
			return new CloudUser((CloudUserDao) query.getSingleResult());

		} catch (NoResultException e) {
			throw ErrorCode.CLOUDUSER_INVALID_NOT_RELAITED_HINEMOS_ACCOUNT.cloudManagerFault(hinemosUserId, roleId);
		}
	}
	
	@Override
	@Transactional(TransactionType.Supported)
	public CloudUser findCloudUserByRoleId(String roleId) throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		
		// ロールIDに該当する最初のクラウドユーザを返す
		List<CloudUserDao> cuds = em.findByFilter(CloudUserDao.class, new Filter("roleId", roleId));
		// Several cloud users may share a role id, and only the first in the list from
		// findByFilter is returned. An empty list throws CLOUDUSER_NOT_FOUND carrying the role id,
		// not a cloud user id.
		if (cuds.isEmpty()) 
			throw ErrorCode.CLOUDUSER_NOT_FOUND.cloudManagerFault(roleId);
		
		return new CloudUser(cuds.get(0));
	}
	
	@Override
	@Transactional(TransactionType.Supported)
	public List<CloudUser> findAllCloudUser() throws CloudManagerFault {
		EntityManagerEx em = SessionService.current().getEntityManagerEx();
		// Loads every cloud user with no filter and converts each one.
		List<CloudUserDao> culs = em.findAll(CloudUserDao.class);
		
		List<CloudUser> cus = new ArrayList<>();
		for (CloudUserDao cud : culs)
			cus.add(new CloudUser(cud));
		
		return cus;
	}
}
