/*
 * Abstract entity bean that keeps every property of a storage backup in one CloudStorageBackupData
 * and maps its getters to columns of a table through persistence annotations. ejbCreate swaps in a
 * new data object built from the caller's detail, and the finders are left abstract for a subclass
 * such as the BMP variant to supply. Container callbacks here are empty except the context
 * methods, which forward the EntityContext to a persistence manager shared through
 * PersistenceUtil.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.persistence.ApplyCurrentTime;
import com.albelor.cloud.persistence.ApplyUserName;
import com.albelor.cloud.persistence.Column;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.persistence.PrimaryKey;
import com.albelor.cloud.persistence.Table;
import com.albelor.cloud.persistence.Unmodifiable;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Names the table and the key class; the key is built from the getters marked PrimaryKey,
 * snapshot_id and region.
 */
@Table(tableName = "cc_cloud_storage_backup", pkType = CloudStorageBackupPK.class)
public abstract class CloudStorageBackupBean implements EntityBean {

	private static final long serialVersionUID = -2735955414760774761L;

	/**
	 * Created at construction so getters and setters work before ejbCreate or setDetail supplies
	 * data.
	 */
	protected CloudStorageBackupData detail = new CloudStorageBackupData();

	/**
	 * Builds a new CloudStorageBackupData from the argument instead of keeping the caller's
	 * reference, then returns that object's primary key.
	 */
	public CloudStorageBackupPK ejbCreate(CloudStorageBackupData detail)
			throws CreateException {
		this.detail = new CloudStorageBackupData(detail);
		return this.detail.getPrimaryKey();
	}

	/**
	 * No work is needed after creation, so this stays empty.
	 */
	public void ejbPostCreate(CloudStorageBackupData detail)
			throws CreateException {
	}

	/**
	 * Finders are left to subclasses; the BMP variant answers them through its DAO.
	 */
	public abstract Collection ejbFindAll() throws FinderException;

	public abstract CloudStorageBackupPK ejbFindByPrimaryKey(CloudStorageBackupPK pk)
			throws FinderException ;

	public abstract Collection ejbFindByFilter(Filter[] filters)
			throws FinderException;

	public void ejbLoad() {
	}

	public void ejbStore() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() throws RemoveException {
	}

	/**
	 * Getters carry the mapping annotations and setters carry none; snapshot_id is one of two
	 * columns marked PrimaryKey.
	 */
	@Column("snapshot_id")
	@PrimaryKey
	public String getSnapshotId() {
		return detail.getSnapshotId();
	}

	public void setSnapshotId(String snapshotId) {
		detail.setSnapshotId(snapshotId);
	}

	@Column("cloud_account_id")
	public String getCloudAccountId() {
		return detail.getCloudAccountId();
	}

	public void setCloudAccountId(String cloudAccountId) {
		detail.setCloudAccountId(cloudAccountId);
	}

	@Column("snapshot_name")
	public String getSnapshotName() {
		return detail.getSnapshotName();
	}

	public void setSnapshotName(String snapshotName) {
		detail.setSnapshotName(snapshotName);
	}

	/**
	 * Marked Unmodifiable, as are reg_date and reg_user.
	 */
	@Column("cloud_id")
	@Unmodifiable
	public String getCloudId() {
		return detail.getCloudId();
	}

	public void setCloudId(String cloudId) {
		detail.setCloudId(cloudId);
	}

	@Column("cloud_user_id")
	public String getCloudUserId() {
		return detail.getCloudUserId();
	}

	public void setCloudUserId(String cloudUserId) {
		detail.setCloudUserId(cloudUserId);
	}

	@Column("storage_id")
	public String getStorageId() {
		return detail.getStorageId();
	}

	public void setStorageId(String storageId) {
		detail.setStorageId(storageId);
	}

	@Column("storage_name")
	public String getStorageName() {
		return detail.getStorageName();
	}

	public void setStorageName(String storageName) {
		detail.setStorageName(storageName);
	}

	@Column("description")
	public String getDescription() {
		return detail.getDescription();
	}

	public void setDescription(String description) {
		detail.setDescription(description);
	}

	/**
	 * Second key column; with snapshot_id it forms the CloudStorageBackupPK.
	 */
	@Column("region")
	@PrimaryKey
	public String getRegion() {
		return detail.getRegion();
	}

	public void setRegion(String region) {
		detail.setRegion(region);
	}

	@Column("availability_zone")
	public String getAvailabilityZone() {
		return detail.getAvailabilityZone();
	}

	public void setAvailabilityZone(String availabilityZone) {
		detail.setAvailabilityZone(availabilityZone);
	}

	@Column("restore_status")
	public Short getRestoreStatus() {
		return detail.getRestoreStatus();
	}

	public void setRestoreStatus(Short restoreStatus) {
		detail.setRestoreStatus(restoreStatus);
	}

	@Column("storage_size")
	public Integer getStorageSize() {
		return detail.getStorageSize();
	}

	public void setStorageSize(Integer storageSize) {
		detail.setStorageSize(storageSize);
	}

	/**
	 * Carries ApplyCurrentTime as well as Unmodifiable.
	 */
	@Column("reg_date")
	@ApplyCurrentTime
	@Unmodifiable
	public Date getRegDate() {
		return detail.getRegDate();
	}

	public void setRegDate(Date regDate) {
		detail.setRegDate(regDate);
	}

	/**
	 * Carries ApplyUserName as well as Unmodifiable.
	 */
	@Column("reg_user")
	@ApplyUserName
	@Unmodifiable
	public String getRegUser() {
		return detail.getRegUser();
	}

	public void setRegUser(String regUser) {
		detail.setRegUser(regUser);
	}

	/**
	 * Returns the live data object, not a copy, so changes made through it bypass any dirty
	 * tracking in subclass setters.
	 */
	public CloudStorageBackupData getDetail() {
		return detail;
	}

	/**
	 * Replaces the reference with no null check; after a null, every getter and setter throws
	 * NullPointerException.
	 */
	public void setDetail(CloudStorageBackupData detail) {
		this.detail = detail;
	}

	@Override
	public String toString() {
		return detail.toString();
	}

	/**
	 * Passes the context to the shared persistence manager; subclasses that override this call it
	 * first.
	 */
	public void setEntityContext(EntityContext ctx) throws EJBException,
			RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	/**
	 * Clears the manager's context by setting it to null.
	 */
	public void unsetEntityContext() throws EJBException, RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(null);
	}

}
