/*
 * Abstract entity bean for a cloud instance record whose whole state lives in the single
 * CloudInstanceData held in detail. Every getter and setter delegates to that object. Getter
 * annotations name the column plus extra markers, and the Table annotation names cc_cloud_instance
 * and CloudInstancePK as the key type. ejbCreate copies the caller's data and returns its
 * three-field key. The entity context is handed to the manager from PersistenceUtil when it is set
 * and cleared when it is unset.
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

@Table(tableName = "cc_cloud_instance", pkType = CloudInstancePK.class)
public abstract class CloudInstanceBean implements EntityBean {
	private static final long serialVersionUID = 4893130568884622244L;

	/**
	 * Starts as an empty data object so getters work before ejbCreate or setDetail: strings and
	 * dates are null and the status is 0.
	 */
	protected CloudInstanceData detail = new CloudInstanceData();

	/**
	 * Copies the argument field by field, so later changes to the caller's object do not reach
	 * this bean, although both share the same Date instances. The returned key is built from the
	 * copy's instance id, cloud account id and region.
	 */
	public CloudInstancePK ejbCreate(CloudInstanceData data) throws CreateException {
		detail = new CloudInstanceData(data);
		return detail.getPrimaryKey();
	}

	public void ejbPostCreate(CloudInstanceData data) throws CreateException {
		// 無処理
	}

	/**
	 * The three finders stay abstract here; their signatures line up with findAll,
	 * findByPrimaryKey and findByFilter in CloudInstanceLocalHome.
	 */
	public abstract Collection ejbFindAll() throws FinderException;

	public abstract CloudInstancePK ejbFindByPrimaryKey(CloudInstancePK key) throws FinderException;

	public abstract Collection ejbFindByFilter(Filter[] filter) throws FinderException;

	@Column("instance_id")
	@PrimaryKey
	public String getInstanceId() {
		return detail.getInstanceId();
	}

	public void setInstanceId(String instanceId) {
		detail.setInstanceId(instanceId);
	}

	@Column("instance_name")
	public String getInstanceName() {
		return detail.getInstanceName();
	}

	public void setInstanceName(String InstanceName) {
		detail.setInstanceName(InstanceName);
	}

	@Column("cloud_account_id")
	public String getCloudAccountId() {
		return detail.getCloudAccountId();
	}

	public void setCloudAccountId(String cloudAccountId) {
		detail.setCloudAccountId(cloudAccountId);
	}

	@Column("facility_id")
	public String getFacilityId() {
		return detail.getFacilityId();
	}

	public void setFacilityId(String facilityId) {
		detail.setFacilityId(facilityId);
	}

	@Column("region")
	@PrimaryKey
	public String getRegion() {
		return detail.getRegion();
	}

	public void setRegion(String region) {
		detail.setRegion(region);
	}

	@Column("availavility_zone")
	public String getAvailabilityZone() {
		return detail.getAvailabilityZone();
	}

	public void setAvailabilityZone(String availabilityZone) {
		detail.setAvailabilityZone(availabilityZone);
	}

	@Column("cloud_id")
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

	public void setCloudUserId(String cloudId) {
		detail.setCloudUserId(cloudId);
	}

	@Column("regist_status")
	public short getRegistStatus() {
		return detail.getRegistStatus();
	}

	public void setRegistStatus(short registStatus) {
		detail.setRegistStatus(registStatus);
	}

	@Column("template_id")
	public String getTemplateId() {
		return detail.getTemplateId();
	}

	public void setTemplateId(String templateId) {
		detail.setTemplateId(templateId);
	}

	/**
	 * The registration date and user carry Unmodifiable besides their Apply markers, while the
	 * update date and user carry only the Apply markers.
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

	@Column("update_date")
	@ApplyCurrentTime
	public Date getUpdateDate() {
		return detail.getUpdateDate();
	}

	public void setUpdateDate(Date updateDate) {
		detail.setUpdateDate(updateDate);
	}

	@Column("reg_user")
	@ApplyUserName
	@Unmodifiable
	public String getRegUser() {
		return detail.getRegUser();
	}

	public void setRegUser(String regUser) {
		detail.setRegUser(regUser);
	}

	@Column("update_user")
	@ApplyUserName
	public String getUpdateUser() {
		return detail.getUpdateUser();
	}

	public void setUpdateUser(String updateUser) {
		detail.setUpdateUser(updateUser);
	}

	/**
	 * Returns the live data object, not a copy, so changes made through it change this bean's
	 * state.
	 */
	public CloudInstanceData getDetail() {
		return detail;
	}

	/**
	 * Stores the given reference as is, unlike ejbCreate, which copies, so the caller and the bean
	 * then share one object.
	 */
	public void setDetail(CloudInstanceData detail) {
		this.detail = detail;
	}

	public String toString() {
		return detail.toString();
	}

	/**
	 * Hands the container's context to the manager from PersistenceUtil; unsetEntityContext sets
	 * it back to null.
	 */
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(null);
	}
}
