/*
 * Registers the cloud user and resource management classes under the "cloudn_vpc" and
 * "cloudn_flat" service ids and publishes a web-service endpoint. When a proxy host and port are
 * set, it also routes the compute endpoint hosts of both services through that proxy. The
 * constructor stores the instance as a static singleton, and initialize then adds four listeners.
 * One rejects general users whose key pair differs from their account's, one hands CloudStorage
 * changes to MigrationProcesser, one purges orphaned backup rows after each root update, and one
 * is an instance monitor with empty callbacks. The create, activate, deactivate and destroy
 * methods only write log lines.
 */
package com.albelor.cloud.cloudn;

import com.albelor.cloud.CloudManagerBaseService;
import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.CloudPlugin;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.IUserManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.PluginFault;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.CloudEndpoint;
import com.albelor.cloud.bean.CloudRegion;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.cloudn.factory.CloudnResourceManagement_FLAT;
import com.albelor.cloud.cloudn.factory.CloudnResourceManagement_VPC;
import com.albelor.cloud.cloudn.factory.CloudnUserManagement;
import com.albelor.cloud.cloudn.factory.MigrationProcesser;
import com.albelor.cloud.dao.CloudUserDao;
import com.albelor.cloud.factory.ICloudServiceOperator;
import com.albelor.cloud.factory.monitors.AutoDetectionManager;
import com.albelor.cloud.factory.monitors.InstanceMonitorService;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.persistence.Transactional;
import com.albelor.cloud.registry.AbstractObjectChangedListener;
import com.albelor.cloud.registry.IObjectChangedService;
import com.albelor.cloud.registry.ObjectRegistryService;
import com.albelor.cloud.util.proxy.IProxyStore;
import com.albelor.ws.cloudn.CloudnOptionEndpointImpl;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.Nullable;

public class CloudnManagerBaseService extends CloudPlugin {
	// ---------------------------------------------------------------------------------------------
	// Constants.
	// ---------------------------------------------------------------------------------------------

	/**
	 * Identifier of this plug-in's class.
	 */
	public static final String id = CloudnManagerBaseService.class.getName();

	// ---------------------------------------------------------------------------------------------
	// Singleton.
	// ---------------------------------------------------------------------------------------------

	/**
	 * The singleton instance of {@link CloudnManagerBaseService}.
	 */
	private static Optional<CloudnManagerBaseService> singleton = Optional.absent();

	/**
	 * Each construction overwrites the static singleton, so getSingleton returns the most recently
	 * built instance.
	 */
	public CloudnManagerBaseService() {
		setSingleton(this);
	}

	// ---------------------------------------------------------------------------------------------
	// Override methods.
	// ---------------------------------------------------------------------------------------------

	@Override
	public Set<String> getDependency() {
		// The only dependency named is CloudManagerBaseService, whose singleton initialize uses to
		// publish the endpoint without a null check.
		Set<String> set = new HashSet<>();
		set.add(CloudManagerBaseService.class.getName());
		return set;
	}

	@Override
	public void create() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("creating " + getClass().getSimpleName() + "...");

		// Each option property is logged as "id = value (default)"; for the proxy password only
		// the id and asterisks are written, with neither the value nor the default.
		for (CloudnOptionPropertyConstants value : CloudnOptionPropertyConstants.values()) {
			// パスワードはログに出力しない
			if (value == CloudnOptionPropertyConstants.cloudn_client_config_proxyPassword) {
				logger.info(value.id + " = ********");
				continue;
			}
			logger.info(value.id + " = " + value.value() + " (" + value.defaultValue() + ")");
		}

		logger.info("successful in creating " + getClass().getSimpleName() + "...");
	}

	@Override
	public void activate() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("starting " + getClass().getSimpleName() + "...");

		logger.info("successful in starting " + getClass().getSimpleName() + "...");
	}

	@Override
	public void deactivate() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("stopping " + getClass().getSimpleName() + "...");

		logger.info("successful in stopping " + getClass().getSimpleName() + "...");
	}

	@Override
	public void destroy() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("destroying " + getClass().getSimpleName() + "...");

		logger.info("successful in destroying " + getClass().getSimpleName() + "...");
	}

	@Nullable
	public static CloudnManagerBaseService getSingleton() {
		// Returns null instead of an absent Optional, so callers see null until an instance has
		// been constructed.
		return singleton.isPresent() ? singleton.get() : null;
	}

	private static void setSingleton(CloudnManagerBaseService service) {
		singleton = Optional.of(service);
	}

	public String getPluginId() {
		return id;
	}

	@Override
	public void initialize() {
		Logger logger = Logger.getLogger(getClass());
		logger.info("initializing " + getClass().getSimpleName() + "...");

		// The same user management class serves both service ids, while resource management is
		// split into a VPC class and a FLAT class; each entry is keyed by interface and service
		// id.
		ObjectRegistryService
			.registry()
			.put(IUserManagement.class, "cloudn_vpc", CloudnUserManagement.class);
		ObjectRegistryService
			.registry()
			.put(IUserManagement.class, "cloudn_flat", CloudnUserManagement.class);
		ObjectRegistryService
			.registry()
			.put(
				IResourceManagement.class,
				"cloudn_vpc",
				CloudnResourceManagement_VPC.class);
		ObjectRegistryService
			.registry()
			.put(
					IResourceManagement.class,
				"cloudn_flat",
				CloudnResourceManagement_FLAT.class);

		// Web サービスのエンドポイントを公開
		CloudManagerBaseService.getSingleton().publish("/HinemosWS/CloudnOptionEndpoint", new CloudnOptionEndpointImpl());

		// プロキシの設定を反映
		String proxyHost = CloudnOptionPropertyConstants.cloudn_client_config_proxyHost.value();
		// The port is parsed before the host check, so a non-numeric port property throws
		// NumberFormatException even when no host is set; a port of 0 or below skips proxy setup.
		int proxyPort = Integer.valueOf(CloudnOptionPropertyConstants.cloudn_client_config_proxyPort.value());
		if (proxyHost != null && !proxyHost.isEmpty() && proxyPort > 0) {
			// The group captures everything before the first slash, e.g. "host:8080/client/api"
			// gives "host:8080"; an empty location or one starting with "/" does not match.
			Pattern pattern = Pattern.compile("^([^/]+).*$");
			String proxyUsername = CloudnOptionPropertyConstants.cloudn_client_config_proxyUsername.value();
			String proxyPassword = CloudnOptionPropertyConstants.cloudn_client_config_proxyPassword.value();

			IProxyStore proxyStore = ObjectRegistryService
				.registry()
				.get(IProxyStore.class);
			ICloudServiceOperator service = ObjectRegistryService
				.registry()
				.get(ICloudServiceOperator.class);
			// Hosts from both services are collected into one list, and duplicates are kept.
			List<String> destinations = new ArrayList<>();
			List<CloudRegion> regions;
			try {
				// A lookup failure is rethrown as InternalManagerError, which ends initialize
				// before any proxy entry is added.
				regions = service.findCloudRegionsByService("cloudn_vpc");
			} catch (CloudManagerFault e) {
				throw new InternalManagerError(e);
			}
			for (CloudRegion region: regions) {
				CloudEndpoint endpoint = region.getEndpoint("compute");
				// Regions with no "compute" endpoint are skipped, but a location the pattern
				// cannot match ends initialization.
				if (endpoint != null) {
					Matcher m = pattern.matcher(endpoint.getLocation());
					if (m.matches()) {
						destinations.add(m.group(1));
					} else {
						throw new InternalManagerError();
					}
				}
			}
			try {
				// The same endpoint extraction is repeated for the flat service, and its hosts are
				// appended after the VPC hosts.
				regions = service.findCloudRegionsByService("cloudn_flat");
			} catch (CloudManagerFault e) {
				throw new InternalManagerError(e);
			}
			for (CloudRegion region: regions) {
				CloudEndpoint endpoint = region.getEndpoint("compute");
				if (endpoint != null) {
					Matcher m = pattern.matcher(endpoint.getLocation());
					if (m.matches()) {
						destinations.add(m.group(1));
					} else {
						throw new InternalManagerError();
					}
				}
			}
			// One proxy entry covers every collected host; the username and password are passed
			// exactly as read from the properties.
			proxyStore.add(
				proxyHost,
				proxyPort,
				proxyUsername,
				proxyPassword,
				destinations.toArray(new String[destinations.size()]));
		}

		// Each listener below is registered with null as its first argument.
		IObjectChangedService service = ObjectRegistryService
			.registry()
			.get(IObjectChangedService.class);

		// CloudUser変更の監視
		service.addObjectChangedListener(null, CloudUser.class, new AbstractObjectChangedListener<CloudUser>() {
			@Override
			public void postAdded(String type, CloudUser object) throws PluginFault {
				// 一般ユーザの場合のみチェック
				if (!CloudUserDao.CloudUserType.user.equals(object.getCloudUserType())) {
					return;
				}
				// cloudn_vpc/flatのみチェックする。
				String serviceId =  object.getTableData().getAccountResource().getCloudServiceId();
				if (!("cloudn_vpc".equals(serviceId) || "cloudn_flat".equals(serviceId))) {
					return;
				}
				// CloudnUserのAPI Keypairは接続アカウントと同じAPI Keypairを使用しているかチェック
				CloudUserDao account = object.getTableData().getAccountResource().getAccount();
				// Both keys must equal the account's. For example, account keys (A, S) and user
				// keys (A, S2) fail, and the user name becomes the message argument of
				// CLOUDUSER_MUST_USE_SAME_PASSWORD_OF_ACCOUNT.
				if (account.getAccessKey().equals(object.getAccessKey())
					&& account.getSecretKey().equals(object.getSecretKey())) {
					return;
				}
				// ユーザが接続アカウントとToken/Keypairを同じ値を指定していない場合、エラーを返す。
				throw ErrorCode.CLOUDUSER_MUST_USE_SAME_PASSWORD_OF_ACCOUNT.cloudManagerFault(object.getCloudUserName());
			}
		});

		// CloudStorageの変更を監視
		service.addObjectChangedListener(null, CloudStorage.class, new MigrationProcesser());

		// 接続ユーザ毎の情報同期の監視
		AutoDetectionManager
		.getService()
		.addListener(new AutoDetectionManager.AutoDetectionListner() {
			// The branch and pre-root hooks do nothing; only onPostUpdateRoot acts.
			@Override
			public void onPreUpdateBranch() {
			}

			@Override
			public void onPostUpdateBranch() {
			}

			@Override
			public void onPreUpdateRoot() {
			}

			// Each delete runs in its own RequiredNew scope, so the two purges are independent,
			// and complete() is reached only after executeUpdate returns.
			@Override
			public void onPostUpdateRoot() {
				// インスタンスバックアップの不要リソースの削除
				try (PersistenceUtil.TransactionScope t = new PersistenceUtil.TransactionScope(Transactional.TransactionType.RequiredNew)) {
					EntityManagerEx em = SessionService.current().getEntityManagerEx();
					// Deletes resource-store rows of the instance-backup type for both service ids
					// when no instance backup matches on id, account resource and region.
					@SuppressWarnings("null")
					Query query = em.createQuery("DELETE FROM CloudResourceStoreDao r "
								+ "WHERE r.resourceType = :resourceType "
								+ "AND r.cloudServiceId IN :cloudServiceId "
								+ "AND NOT EXISTS (SELECT r "
								+ "FROM CloudInstanceBackupDao b "
								+ "WHERE r.resourceId = b.instanceBackupId "
								+ "AND r.accountResourceId = b.accountResourceId "
								+ "AND r.region = b.region)");
					// The resource type constant comes from the VPC class but is applied to flat
					// rows as well.
					query.setParameter("resourceType", CloudnResourceManagement_VPC.RT_InstanceBackup);
					query.setParameter("cloudServiceId", Arrays.asList("cloudn_flat", "cloudn_vpc"));
					query.executeUpdate();
					t.complete();
				}

				// ストレージバックアップの不要リソースの削除
				try (PersistenceUtil.TransactionScope t = new PersistenceUtil.TransactionScope(Transactional.TransactionType.RequiredNew)) {
					EntityManagerEx em = SessionService.current().getEntityManagerEx();
					// Works like the instance-backup purge, but removes rows whose storage backup
					// no longer exists.
					@SuppressWarnings("null")
					Query query = em.createQuery("DELETE FROM CloudResourceStoreDao r "
								+ "WHERE r.resourceType = :resourceType "
								+ "AND r.cloudServiceId IN :cloudServiceId "
								+ "AND NOT EXISTS (SELECT r "
								+ "FROM CloudStorageBackupDao b "
								+ "WHERE r.resourceId = b.storageBackupId "
								+ "AND r.accountResourceId = b.accountResourceId "
								+ "AND r.region = b.region) ");
					// The storage-backup type constant is taken from the VPC class for both
					// service ids.
					query.setParameter("resourceType", CloudnResourceManagement_VPC.RT_StorageBackup);
					query.setParameter("cloudServiceId", Arrays.asList("cloudn_flat", "cloudn_vpc"));
					query.executeUpdate();
					t.complete();
				}
			}
		});

		// Instance監視
		InstanceMonitorService
			.getSingleton()
			.addListener(new InstanceMonitorService.InstanceTraceListner() {

				// Instance notifications and errors are received but ignored, because both
				// callbacks are empty.
				@Override
				public void onNotify(String accountResourceId, IResourceManagement.Instance cloudObject) {
				}

				@Override
				public void onError(String accountResourceId, String instanceId, Exception e) {
				}
			});

		logger.info("successful in initializing " + getClass().getSimpleName() + "...");
	}

}
