/*
 * Abstract mapping of a cloud user record onto the table named in @Table, keeping all fields in
 * one CloudUserData that every accessor reads or writes. Annotations on the getters carry the
 * mapping: @Column names the column, @PrimaryKey marks the key, and @Unmodifiable,
 * @ApplyCurrentTime, @ApplyUserName and @Cryption mark columns for the persistence code that reads
 * them. Finders are abstract and lifecycle hooks are empty, so a subclass such as CloudUserBMP
 * supplies the database work and calls these hooks first.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.persistence.ApplyCurrentTime;
import com.albelor.cloud.persistence.ApplyUserName;
import com.albelor.cloud.persistence.Column;
import com.albelor.cloud.persistence.Cryption;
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
 * クラスCloudUserとデータベースのマッピングクラス
 * 
 */

@Table(tableName = "cc_cloud_user", pkType = CloudUserPK.class)
public abstract class CloudUserBean implements EntityBean {
	private static final long serialVersionUID = -3510567046068804181L;

	/**
	 * Starts empty so the accessors work before ejbCreate or setDetail; being protected, a
	 * subclass can read and replace it directly.
	 */
	protected CloudUserData detail = new CloudUserData();

	/**
	 * Builds a new holder from the argument rather than keeping the argument, then returns the key
	 * that holder reports.
	 */
	public CloudUserPK ejbCreate(CloudUserData detail) throws CreateException {
		this.detail = new CloudUserData(detail);
		return this.detail.getPrimaryKey();
	}
	public void ejbPostCreate(CloudUserData detail) throws CreateException {
	}
	public abstract Collection ejbFindAll() throws FinderException;
	public abstract CloudUserPK ejbFindByPrimaryKey(CloudUserPK pk) throws FinderException;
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
	@Column("cloud_user_id")
	@PrimaryKey
	public String getCloudUserId() {
		return detail.getCloudUserId();
	}
	public void setCloudUserId(String cloudUserId) {
		detail.setCloudUserId(cloudUserId);
	}
	@Column("cloud_user_name")
	public String getCloudUserName() {
		return detail.getCloudUserName();
	}
	public void setCloudUserName(String cloudUserName) {
		detail.setCloudUserName(cloudUserName);
	}
	@Column("secret_key")
	@Cryption
	public String getSecretKey() {
		return detail.getSecretKey();
	}
	public void setSecretKey(String secretKey) {
		detail.setSecretKey(secretKey);
	}
	@Column("access_key")
	public String getAccessKey() {
		return detail.getAccessKey();
	}
	public void setAccessKey(String accessKey) {
		detail.setAccessKey(accessKey);
	}
	@Column("cloud_resource_id")
	@Unmodifiable
	public String getCloudResourceId() {
		return detail.getCloudResourceId();
	}
	public void setCloudResourceId(String cloudResourceId) {
		detail.setCloudResourceId(cloudResourceId);
	}
	@Column("cloud_id")
	@Unmodifiable
	public String getCloudId() {
		return detail.getCloudId();
	}
	public void setCloudId(String cloudId) {
		detail.setCloudId(cloudId);
	}
	@Column("description")
	public String getDescription() {
		return detail.getDescription();
	}
	public void setDescription(String description) {
		detail.setDescription(description);
	}
	@Column("cloud_user_type")
	@Unmodifiable
	public short getCloudUserType() {
		return detail.getCloudUserType();
	}
	public void setCloudUserType(short cloudUserType) {
		detail.setCloudUserType(cloudUserType);
	}
	@Column("parent_cloud_user_id")
	@Unmodifiable
	public String getParentCloudUserId() {
		return detail.getParentCloudUserId();
	}
	public void setParentCloudUserId(String parentCloudUserId) {
		detail.setParentCloudUserId(parentCloudUserId);
	}
	@Column("user_id")
	public String getUserId() {
		return detail.getUserId();
	}
	public void setUserId(String userId) {
		detail.setUserId(userId);
	}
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
	 * Returns the holder itself, not a copy, so edits to it change the bean without passing
	 * through any setter.
	 */
	public CloudUserData getDetail() {
		return detail;
	}
	public void setDetail(CloudUserData detail) {
		this.detail = detail;
	}
	@Override
	public String toString() {
		return detail.toString();
	}

	/**
	 * Passes the container's context to the persistence manager; unsetEntityContext hands it null.
	 */
	public void setEntityContext(EntityContext ctx) throws EJBException,
			RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(null);
	}
}
