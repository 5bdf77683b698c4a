package com.albelor.ws.azure;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.azure.bean.AzureCreateInstanceRequest;
import com.albelor.cloud.azure.bean.AzureCreateStorageRequest;
import com.albelor.cloud.azure.bean.AzureImage;
import com.albelor.cloud.azure.bean.AzureRestoreStorageRequest;
import com.albelor.cloud.azure.bean.SnapShotInfo;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.validation.annotation.ElementId;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Azureに関連するクラウド情報の取得・操作を行う.
 *
 */
@WebService(targetNamespace="http://azure.ws.albelor.com")
public interface AzureOptionEndpoint {

	/**
	 * Cloud Service を条件に指定し、Instance の一覧を取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param cloudServiceName クラウドサービス名
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public List<InstanceInfo> getInstanceByCloudService(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "cloudServiceName") String cloudServiceName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Region を条件に指定し、Storage Account の一覧を取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public List<String> getStorageAccountByRegion(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region)
            throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Cloud Service を条件に指定し、Regionを取得する。
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param cloudServiceName クラウドサービス名
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public String getRegionByCloudService(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "cloudServiceName") String cloudServiceName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Cloud Service を条件に指定し、Storage Account の一覧を取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param cloudServiceName クラウドサービス名称
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public List<String> getStorageAccountByCloudService(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "cloudServiceName") String cloudServiceName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * アタッチ可能なDataVirtualHardDisk一覧を取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param instanceId インスタンスID
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public List<DataVirtualHardDisks> getAttacheableDataVirtualHardDisk(
				@ElementId("roleId")
				@Identity
				String roleId,
				@WebParam(name = "region") String region,
				@ElementId("instanceId")
				@NotNull
				String instanceId) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * インスタンスにアタッチされているストレージをデタッチする
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param instanceId インスタンスID
	 * @param storageId ストレージID
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	public void detachStorage(
				@ElementId("roleId")
				@Identity
				String roleId,
				@WebParam(name = "region") String region,
				@ElementId("instanceId")
				@NotNull
				String instanceId,
				@ElementId("storageId")
				@NotNull
				String storageId) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * ストレージをアタッチする
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param storageId ストレージID
	 * @param request ストレージ追加パラメータ
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	public void atachStorage(
				@ElementId("roleId")
				@Identity
				String roleId,
				@ElementId("region")
				@NotNull
				String region,
				@WebParam(name = "storageId") String storageId,
				@WebParam(name = "AzureCreateStorageRequest") AzureCreateStorageRequest request) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * Storage Account を条件に指定し、Container の一覧を取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param storageAccountName ストレージアカウント名
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public List<String> getContainerByStorageAccount(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "storageAccountName") String storageAccountName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Storageを作成。
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param request ストレージ追加パラメータ（ウェブサービス側）
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public CloudStorage addStorage(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "request") AzureCreateStorageRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * 新しいインスタンスを1つ作成する
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param request クラウド環境依存部分
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public IResourceManagement.Instance createInstance(
				@WebParam(name = "roleId") String roleId,
				@WebParam(name = "region") String region,
				@WebParam(name = "request") AzureCreateInstanceRequest request) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * フィルター条件指定したImage一覧を取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param filter フィルター条件
	 * @return List<AzureImage>
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public List<AzureImage> getImagesWithFilter(
				@WebParam(name = "roleId") String roleId,
				@WebParam(name = "region") String region,
				@WebParam(name = "filter") String filter) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * スナップショット情報の取得
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param snapShotId スナップショットID
	 * @param storageId ストレージID
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public SnapShotInfo getSnapShotInfo(
				@WebParam(name = "roleId") String roleId,
				@WebParam(name = "region") String region,
				@WebParam(name = "snapShotId") String snapShotId,
				@WebParam(name = "storageId") String storageId) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * スナップショットからストレージを復元させる
	 *
	 * @param roleId ロールID
	 * @param region リージョン
	 * @param azureRestoreStorageRequest リストア要求パラメータ(ウェブサービス用)
	 * @throws CloudManagerFault
	 * @throws InvalidUserPass
	 * @throws InvalidRole
	 */
	@WebMethod
	public CloudStorage restoreStorage(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "AzureRestoreStorageRequest") AzureRestoreStorageRequest azureRestoreStorageRequest) throws
			CloudManagerFault,
			InvalidUserPass,
			InvalidRole;

	/**
	 * 指定のストレージのバックアップを削除する
	 *
	 * @param backupId バックアップのURL
	 * @throws CloudManagerFault
	 */
	@WebMethod
	public void deleteStorageBackup(
			@WebParam(name = "storageBackupURL") String backupId)
			throws CloudManagerFault;
}
