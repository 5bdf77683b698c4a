/*
 * Maps a cloud storage record onto table cc_cloud_storage. Each annotated getter names a column
 * and reads from one CloudStorageData held in detail, and each setter writes into that same
 * object. setEntityContext hands the entity context to the persistence manager reached through
 * PersistenceUtil, and unsetEntityContext takes it away again. The finders are abstract and the
 * load, store, activate, passivate and remove callbacks are empty, so the bean's own state is only
 * what detail holds. Storage id and region carry @PrimaryKey, and the table annotation names
 * CloudStoragePK as the key type.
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

@Table(tableName = "cc_cloud_storage", pkType = CloudStoragePK.class)
public abstract class CloudStorageBean implements EntityBean {

	private static final long serialVersionUID = 3296425400413659046L;

	/**
	 * Starts as an empty CloudStorageData so getters work before ejbCreate. Every accessor
	 * dereferences this field, so replacing it with null through setDetail makes them throw
	 * NullPointerException.
	 */
	protected CloudStorageData detail = new CloudStorageData();
	
	public CloudStoragePK ejbCreate(
		CloudStorageData detail
	) throws CreateException {
		
		// Stores a new CloudStorageData built from the caller's argument rather than the argument
		// itself, then returns the key taken from the stored object.
		this.detail = new CloudStorageData(detail);
		return this.detail.getPrimaryKey();
	}

	/**
	 * Does nothing after creation; the argument is not read here.
	 */
	public void ejbPostCreate(
		CloudStorageData detail
	) throws CreateException {
		
	}
	
    @Column("storage_id") 
    @PrimaryKey
	public String getStorageId() {
		return this.detail.getStorageId();
	}
	public void setStorageId(String storageId) {
		detail.setStorageId(storageId);
	}

    @Column("cloud_account_id") 
	public String getCloudAccountId() {
		return this.detail.getCloudAccountId();
	}
	public void setCloudAccountId(String cloudAccountId) {
		detail.setCloudAccountId(cloudAccountId);
	}

    @Column("storage_name") 
	public String getStorageName() {
		return this.detail.getStorageName();
	}
	public void setStorageName(String storageName) {
		detail.setStorageName(storageName);
	}

    @Column("storage_type") 
	public String getStorageType() {
		return this.detail.getStorageType();
	}
	public void setStorageType(String storageType) {
		detail.setStorageType(storageType);
	}

    @Column("cloud_id") 
	public String getCloudId() {
		return this.detail.getCloudId();
	}
	public void setCloudId(String cloudId) {
		detail.setCloudId(cloudId);
	}

    @Column("cloud_user_id") 
	public String getCloudUserId() {
		return this.detail.getCloudUserId();
	}
	public void setCloudUserId(String cloudUserId) {
		detail.setCloudUserId(cloudUserId);
	}

    @Column("facility_id") 
	public String getFacilityId() {
		return this.detail.getFacilityId();
	}
	public void setFacilityId(String facilityId) {
		detail.setFacilityId(facilityId);
	}

    @Column("device_index") 
	public Integer getDeviceIndex() {
		return this.detail.getDeviceIndex();
	}
	public void setDeviceIndex(Integer deviceIndex) {
		detail.setDeviceIndex(deviceIndex);
	}

    @Column("device_type") 
	public String getDeviceType() {
		return this.detail.getDeviceType();
	}
	public void setDeviceType(String deviceType) {
		detail.setDeviceType(deviceType);
	}

    @Column("device_name") 
	public String getDeviceName() {
		return this.detail.getDeviceName();
	}
	public void setDeviceName(String deviceName) {
		detail.setDeviceName(deviceName);
	}

    @Column("region") 
    @PrimaryKey
	public String getRegion() {
		return this.detail.getRegion();
	}
	public void setRegion(String region) {
		detail.setRegion(region);
	}

    @Column("availability_zone") 
	public String getAvailabilityZone() {
		return this.detail.getAvailabilityZone();
	}
	public void setAvailabilityZone(String availabilityZone) {
		detail.setAvailabilityZone(availabilityZone);
	}

    /**
     * Returns a primitive short, unlike the boxed status in CloudStorageBackupData, so this column
     * has no null value at this level.
     */
    @Column("regist_status") 
	public short getRegistStatus() {
		return this.detail.getRegistStatus();
	}
	public void setRegistStatus(short registStatus) {
		detail.setRegistStatus(registStatus);
	}

	@Column("reg_date")
	@ApplyCurrentTime
	@Unmodifiable
	public Date getRegDate() {
		return this.detail.getRegDate();
	}
	public void setRegDate(Date regDate) {
		this.detail.setRegDate(regDate);
	}

	@Column("update_date")
	@ApplyCurrentTime
	public Date getUpdateDate() {
		return this.detail.getUpdateDate();
	}
	public void setUpdateDate(Date updateDate) {
		this.detail.setUpdateDate(updateDate);
	}

	@Column("reg_user")
	@ApplyUserName
	@Unmodifiable
	public String getRegUser() {
		return this.detail.getRegUser();
	}
	public void setRegUser(String regUser) {
		this.detail.setRegUser(regUser);
	}

	@Column("update_user")
	@ApplyUserName
	public String getUpdateUser() {
		return this.detail.getUpdateUser();
	}
	public void setUpdateUser(String updateUser) {
		this.detail.setUpdateUser(updateUser);
	}

	public CloudStorageData getDetail() {
		return detail;
	}
	/**
	 * Replaces the held reference without copying, so later changes to the caller's object show
	 * through this bean's getters.
	 */
	public void setDetail(CloudStorageData detail) {
		this.detail = detail;
	}

	/**
	 * Abstract, like the two finders below, so a concrete subclass supplies the query.
	 */
	public abstract Collection ejbFindAll() throws FinderException;

	public abstract CloudStoragePK ejbFindByPrimaryKey(
		CloudStoragePK pk
	) throws FinderException;

	public abstract Collection ejbFindByFilter(Filter[] filters) throws FinderException;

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

	@Override
	public String toString() {
		return detail.toString();
	}

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException {
		
		// Passes the context to the persistence manager that PersistenceUtil returns;
		// unsetEntityContext makes the same call with null.
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	@Override
	public void unsetEntityContext() throws EJBException, RemoteException {

		PersistenceUtil.getPersistenceManager().setContext(null);
	}
}
