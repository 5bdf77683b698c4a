/*
 * Holds one cloud template row as an abstract entity bean whose column accessors delegate to the
 * CloudTemplateData held in the protected detail field. ejbCreate copies the caller's data into
 * that field and returns the composite key built from template id and cloud account id. The
 * finders are left abstract for a concrete subclass to supply. The getters carry the column
 * annotations read by the persistence package. The container's entity context is handed to the
 * persistence manager on set and cleared with null on unset.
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

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

/**
 * CloudTemplate abstract class.
 *
 */
@Table(tableName = "cc_cloud_template",pkType = CloudTemplatePK.class)
public abstract class CloudTemplateBean implements javax.ejb.EntityBean {

	private static final long serialVersionUID = -742251692981345639L;

	/**
	 * Starts as an empty holder so the accessors return null instead of throwing before ejbCreate
	 * or setDetail runs.
	 */
	protected CloudTemplateData detail = new CloudTemplateData();

	/**
	 * 
	 * @param detail
	 * @return the primary key
	 * @throws javax.ejb.CreateException
	 */
	public CloudTemplatePK ejbCreate(CloudTemplateData detail) throws CreateException {
		// Copying keeps later edits to the caller's object out of the bean. The copy is shallow,
		// so the two Date values are still shared, and a null argument throws NullPointerException
		// here.
		this.detail = new CloudTemplateData(detail);
		// The key is derived rather than stored: for templateId "t1" and cloudAccountId "a1" it is
		// CloudTemplatePK("t1", "a1").
		return this.detail.getPrimaryKey();
	}

	public void ejbPostCreate(CloudTemplateData detail) throws CreateException {
	}

	public abstract java.util.Collection ejbFindAll() throws FinderException;

	public abstract CloudTemplatePK ejbFindByPrimaryKey(CloudTemplatePK pk) throws FinderException;

	public abstract java.util.Collection ejbFindByFilter(Filter[] filters) throws FinderException;

	/**
	 * The lifecycle callbacks do nothing here; a subclass that overrides them decides when data is
	 * loaded or written.
	 */
	public void ejbLoad() {
	}

	public void ejbStore() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() throws javax.ejb.RemoveException {
	}

	/**
	 * Column names come only from the getter annotations; the setters carry none.
	 */
	@Column("template_id")
	@PrimaryKey
	public String getTemplateId() {
		return detail.getTemplateId();
	}

	public void setTemplateId(String templateId) {
		detail.setTemplateId(templateId);
	}

	@Column("template_name")
	public String getTemplateName() {
		return detail.getTemplateName();
	}

	public void setTemplateName(String templateName) {
		detail.setTemplateName(templateName);
	}

	@Column("cloud_id")
	@Unmodifiable
	public String getCloudId() {
		return detail.getCloudId();
	}

	@Column("cloud_account_id")
	public String getCloudAccountId() {
		return detail.getCloudAccountId();
	}

	public void setCloudAccountId(String cloudAccountId) {
		detail.setCloudAccountId(cloudAccountId);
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

	@Column("image_id")
	public String getImageId() {
		return detail.getImageId();
	}

	public void setImageId(String imageId) {
		detail.setImageId(imageId);
	}

	@Column("jobunit_id")
	public String getJobUnitId() {
		return detail.getJobUnitId();
	}

	public void setJobUnitId(String jobUnitId) {
		detail.setJobUnitId(jobUnitId);
	}

	@Column("launch_job_id")
	public String getLaunchJobId() {
		return detail.getLaunchJobId();
	}

	public void setLaunchJobId(String launchJobId) {
		detail.setLaunchJobId(launchJobId);
	}

	@Column("start_job_id")
	public String getStartJobId() {
		return detail.getStartJobId();
	}

	public void setStartJobId(String startJobId) {
		detail.setStartJobId(startJobId);
	}

	@Column("stop_job_id")
	public String getStopJobId() {
		return detail.getStopJobId();
	}

	public void setStopJobId(String stopJobId) {
		detail.setStopJobId(stopJobId);
	}

	@Column("region")
	public String getRegion() {
		return detail.getRegion();
	}

	public void setRegion(String region) {
		detail.setRegion(region);
	}

	@Column("reg_date")
	@ApplyCurrentTime
	@Unmodifiable
	public java.util.Date getRegDate() {
		return detail.getRegDate();
	}

	public void setRegDate(java.util.Date regDate) {
		detail.setRegDate(regDate);
	}

	@Column("update_date")
	@ApplyCurrentTime
	public java.util.Date getUpdateDate() {
		return detail.getUpdateDate();
	}

	public void setUpdateDate(java.util.Date updateDate) {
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

	public CloudTemplateData getDetail() {
		// Returns the live holder, so changes made through it alter this bean directly.
		return detail;
	}

	public void setDetail(CloudTemplateData detail) {
		// Stores the given reference without copying, unlike ejbCreate, so the caller and the bean
		// share one object afterwards. Passing null makes every accessor throw.
		this.detail = detail;
	}

	@Override
	public String toString() {
		return detail.toString();
	}

	/** 
	 * エンティティコンテキストを設定します。 
	 * @param ctx
	 * @throws EJBException
	 * @throws RemoteException
	 */
	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException {
		// The context goes to whatever manager PersistenceUtil returns, not to a field of this
		// bean.
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}
	
	/** 
	 * エンティティコンテキストを削除します。 
	 * @throws EJBException
	 * @throws RemoteException
	 */
	@Override
	public void unsetEntityContext() throws EJBException, RemoteException {
		// Passing null clears the context held by that manager.
		PersistenceUtil.getPersistenceManager().setContext(null);
	}

}
