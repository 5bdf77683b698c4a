/*
 * Makes CloudTemplateBean a bean-managed persistence entity by routing its lifecycle callbacks to
 * a shared CloudTemplateDAO and tracking whether any attribute changed. Every overridden setter
 * delegates to the superclass and then sets the dirty flag; ejbLoad reads the record through the
 * DAO and clears the flag, and ejbStore writes back only while the flag is set. Finders and
 * ejbCreate return primary keys from the DAO, which the container turns into entity references.
 * The EntityContext kept from setEntityContext supplies the key that ejbLoad and ejbRemove pass to
 * the DAO.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudTemplateDAO;
import com.albelor.cloud.dao.CloudTemplateDAOImpl;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public class CloudTemplateBMP extends CloudTemplateBean
		implements EntityBean {

	@Override
	public String getTemplateId() {
		return super.getTemplateId();
	}

	/**
	 * The flag is set even when the new value equals the old one, so any setter call leads to a
	 * write on the next ejbStore.
	 */
	@Override
	public void setTemplateId(String templateId) {
		super.setTemplateId(templateId);
		makeDirty();
	}

	@Override
	public String getTemplateName() {
		return super.getTemplateName();
	}

	@Override
	public void setTemplateName(String templateName) {
		super.setTemplateName(templateName);
		makeDirty();
	}

	@Override
	public String getCloudId() {
		return super.getCloudId();
	}

	@Override
	public void setCloudId(String cloudId) {
		super.setCloudId(cloudId);
		makeDirty();
	}

	@Override
	public String getCloudAccountId() {
		return super.getCloudAccountId();
	}

	@Override
	public void setCloudAccountId(String cloudAccountId) {
		super.setCloudAccountId(cloudAccountId);
		makeDirty();
	}

	@Override
	public String getCloudUserId() {
		return super.getCloudUserId();
	}

	@Override
	public void setCloudUserId(String cloudUserId) {
		super.setCloudUserId(cloudUserId);
		makeDirty();
	}

	@Override
	public String getImageId() {
		return super.getImageId();
	}

	@Override
	public void setImageId(String imageId) {
		super.setImageId(imageId);
		makeDirty();
	}

	@Override
	public String getJobUnitId() {
		return super.getJobUnitId();
	}

	@Override
	public void setJobUnitId(String jobUnitId) {
		super.setJobUnitId(jobUnitId);
		makeDirty();
	}

	@Override
	public String getLaunchJobId() {
		return super.getLaunchJobId();
	}

	@Override
	public void setLaunchJobId(String launchJobId) {
		super.setLaunchJobId(launchJobId);
		makeDirty();
	}

	@Override
	public String getStartJobId() {
		return super.getStartJobId();
	}

	@Override
	public void setStartJobId(String startJobId) {
		super.setStartJobId(startJobId);
		makeDirty();
	}

	@Override
	public String getStopJobId() {
		return super.getStopJobId();
	}

	@Override
	public void setStopJobId(String stopJobId) {
		super.setStopJobId(stopJobId);
		makeDirty();
	}

	@Override
	public String getRegion() {
		return super.getRegion();
	}

	@Override
	public void setRegion(String region) {
		super.setRegion(region);
		makeDirty();
	}

	@Override
	public java.util.Date getRegDate() {
		return super.getRegDate();
	}

	@Override
	public void setRegDate(java.util.Date regDate) {
		super.setRegDate(regDate);
		makeDirty();
	}

	@Override
	public java.util.Date getUpdateDate() {
		return super.getUpdateDate();
	}

	@Override
	public void setUpdateDate(java.util.Date updateDate) {
		super.setUpdateDate(updateDate);
		makeDirty();
	}

	@Override
	public String getRegUser() {
		return super.getRegUser();
	}

	@Override
	public void setRegUser(String regUser) {
		super.setRegUser(regUser);
		makeDirty();
	}

	@Override
	public String getUpdateUser() {
		return super.getUpdateUser();
	}

	@Override
	public void setUpdateUser(String updateUser) {
		super.setUpdateUser(updateUser);
		makeDirty();
	}


	/**
	 * Beanが更新状態であるか否かを取得するメソッド。
	 *
	 */
	public boolean isModified() {
		// Reports the flag that ejbStore checks; it stays true from the first setter call until
		// ejbLoad or ejbStore clears it.
		return dirty;
	}

	/**
	 * Beanを更新状態にし、ejbStoreの対象とします。<br>
	 */
	protected void makeDirty() {
		this.dirty = true;
	}

	/**
	 * Beanを未更新状態にし、ejbStoreの対象外とします。<br>
	 */
	protected void makeClean() {
		this.dirty = false;
	}

	/** Beanが更新状態か否かを示します */
	private boolean dirty = false;

	/**
	 * 属性情報をDTOとして取得します。<br>
	 * @return 属性情報DTO
	 */
	public CloudTemplateData getData() {
		// Copies all fifteen attributes through this class's getters into a new CloudTemplateData;
		// any RuntimeException on the way is rethrown wrapped in EJBException, the form the EJB
		// container expects for system errors.
		CloudTemplateData dataHolder = null;
		try{
			dataHolder = new CloudTemplateData();
			// setter メソッドでコピー
			dataHolder.setTemplateId(this.getTemplateId());
			dataHolder.setTemplateName(this.getTemplateName());
			dataHolder.setCloudId(this.getCloudId());
			dataHolder.setCloudAccountId(this.getCloudAccountId());
			dataHolder.setCloudUserId(this.getCloudUserId());
			dataHolder.setImageId(this.getImageId());
			dataHolder.setJobUnitId(this.getJobUnitId());
			dataHolder.setLaunchJobId(this.getLaunchJobId());
			dataHolder.setStartJobId(this.getStartJobId());
			dataHolder.setStopJobId(this.getStopJobId());
			dataHolder.setRegion(this.getRegion());
			dataHolder.setRegDate(this.getRegDate());
			dataHolder.setUpdateDate(this.getUpdateDate());
			dataHolder.setRegUser(this.getRegUser());
			dataHolder.setUpdateUser(this.getUpdateUser());
			return dataHolder;
		} catch(RuntimeException e){
			throw new EJBException(e);
		}
	}

	/**
	 * ejbCreateメソッド
	 *
	 */
	@Override
	public CloudTemplatePK ejbCreate(
			CloudTemplateData detail)
	throws CreateException {
		// The superclass handles the detail first, then the DAO creates the record from this
		// bean's state and returns the new key.
		super.ejbCreate(detail);
		return getDao().create(this);
	}//ejbCreate


	/**
	 * ejbFindAllメソッド
	 *
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Collection ejbFindAll() throws FinderException {
		// Under bean-managed persistence these finders return keys rather than beans; the
		// container maps each returned key to an entity reference.
		return getDao().findAll();
	}
	/**
	 * ejbFindByPrimaryKeyメソッド
	 *
	 */
	@Override
	public CloudTemplatePK ejbFindByPrimaryKey(CloudTemplatePK pk) throws FinderException {
		return getDao().findByPrimaryKey(pk);
	}
	/**
	 * ejbFindByFilterメソッド
	 *
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Collection ejbFindByFilter(Filter[] filters) throws FinderException {
		return getDao().findByFilter(filters);
	}

	/**
	 * ejbLoadメソッド
	 *
	 */
	@Override
	public void ejbLoad() {
		super.ejbLoad();
		// The key comes from the entity context, so setEntityContext must already have run;
		// makeClean follows the load so that setter calls made while filling the bean do not mark
		// it for an immediate write.
		getDao().load((CloudTemplatePK) ctx.getPrimaryKey(), this);
		makeClean();
	}

	/**
	 * ejbStoreメソッド
	 *
	 */
	@Override
	public void ejbStore() {
		// Skipping the write when nothing changed spares a DAO store for beans that were only
		// read.
		if (isModified()) {
			super.ejbStore();
			getDao().store(this);
			makeClean();
		}
	}//ejbStore


	/**
	 * ejbActivateメソッド
	 *
	 */
	@Override
	public void ejbActivate() {
		super.ejbActivate();
	}//ejbActivate

	/**
	 * ejbPassivateメソッド
	 *
	 */
	@Override
	public void ejbPassivate() {
		super.ejbPassivate();
	}//ejbPassivate

	/**
	 * エンティティコンテキスト
	 *
	 */
	private javax.ejb.EntityContext ctx = null;

	/**
	 * setEntityContextメソッド
	 *
	 */
	@Override
	public void setEntityContext(EntityContext ctx)
		throws EJBException, RemoteException {
		super.setEntityContext(ctx);
		// Kept so that ejbLoad and ejbRemove can ask for the current primary key;
		// unsetEntityContext clears it again.
		this.ctx = ctx;
	}

	/**
	 * unsetEntityContextメソッド
	 *
	 */
	@Override
	public void unsetEntityContext()
		throws EJBException, RemoteException {
		super.unsetEntityContext();
		ctx = null;
	}

	/**
	 * ejbRemoveメソッド
	 *
	 */
	@Override
	public void ejbRemove() throws RemoveException {
		super.ejbRemove();
		// The superclass hook runs before the DAO deletes the record for the key taken from the
		// context.
		getDao().remove((CloudTemplatePK)ctx.getPrimaryKey());
	}

	/**
	 * (DAO) データアクセス用オブジェクト
	 */
	static private CloudTemplateDAO dao = null;

	/**
	 * getDaoメソッド
	 *
	 */
	static synchronized protected CloudTemplateDAO getDao() {
		// Creates and initializes the DAO on first use, then returns that same instance to every
		// bean of this class; the class-level synchronization keeps two beans from creating one at
		// once, and init runs before the instance is handed out.
		if (dao != null){
			return dao;
		}
		dao = new CloudTemplateDAOImpl();
		dao.init();
		return dao;
	}
}
