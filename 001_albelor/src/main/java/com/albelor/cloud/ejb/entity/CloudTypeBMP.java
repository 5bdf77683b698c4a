package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.dao.CloudTypeDAO;
import com.albelor.cloud.dao.CloudTypeDAOImpl;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

/**
 * CloudType BMP class.
 *
 */
public class CloudTypeBMP  extends CloudTypeBean implements EntityBean {

	@Override
	public String getId() {
		return super.getId();
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		// Every setter marks the bean dirty, so the next ejbStore writes the change.
		makeDirty();
	}

	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		makeDirty();
	}

	@Override
	public String getDescription() {
		return super.getDescription();
	}

	@Override
	public void setDescription(String description) {
		super.setDescription(description);
		makeDirty();
	}


	public boolean isModified() {
		return dirty;
	}


	protected void makeDirty() {
		dirty = true;
	}

	protected void makeClean() {
		dirty = false;
	}

	private boolean dirty = false;

	/**
	 * Returns a data holder filled with this bean's values.
	 *
	 */
	public CloudTypeData getData() {
		CloudTypeData dataHolder = null;
		try {
			dataHolder = new CloudTypeData();
			dataHolder.setId(getId());
			dataHolder.setName(getName());
			dataHolder.setDescription(getDescription());
			return dataHolder;
		}
		catch (RuntimeException e) {
			// Runtime failures while filling the holder are passed on wrapped in EJBException.
			throw new EJBException (e);
		}
	}

	@Override
	public CloudTypePK ejbCreate(CloudTypeData detail) throws CreateException {
		// The superclass fills the fields first, because the DAO reads them from this bean. The
		// key returned is the one the DAO produces.
		super.ejbCreate(detail);
		return getDao().create(this);
	}

	@Override
	public java.util.Collection ejbFindAll() throws FinderException {
		return getDao().findAll();
	}

	@Override
	public CloudTypePK ejbFindByPrimaryKey(CloudTypePK pk) throws FinderException {
		return getDao().findByPrimaryKey(pk);
	}

	@Override
	public java.util.Collection ejbFindByFilter(Filter[] filters) throws FinderException {
		return getDao().findByFilter(filters);
	}

	@Override
	public void ejbLoad() {
		super.ejbLoad();
		// Loads by the key the container holds in the context. The bean is then marked clean so
		// the loaded values are not written straight back.
		getDao().load((CloudTypePK)ctx.getPrimaryKey(), this);
		makeClean();
	}

	@Override
	public void ejbStore() {
		// Writes only when a setter has run since the last load or store. Otherwise nothing
		// reaches the DAO.
		if(isModified()){
			super.ejbStore();
			getDao().store(this);
			makeClean();
		}
	}

	@Override
	public void ejbActivate() {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() {
		super.ejbPassivate();
	}

	private EntityContext ctx = null;

	/**
	* @exception javax.ejb.EJBException
	*                Thrown if this object is unable to set its new context.
	* @exception java.rmi.RemoteException
	*                Thrown if this object is unable to perform the request due
	*                to communication-related issues.
	* @see javax.ejb.EntityBean#setEntityContext(javax.ejb.EntityContext)
	*/
	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException {
		super.setEntityContext(ctx);
		// The context is also kept here because ejbLoad and ejbRemove read the primary key from
		// it. It is null after unsetEntityContext.
		this.ctx = ctx;
	}

	/**
	* @exception javax.ejb.EJBException
	*                Thrown if this object is unable to unset its context.
	* @exception java.rmi.RemoteException
	*                Thrown if this object is unable to perform the request due
	*                to communication-related issues.
	* @see javax.ejb.EntityBean#unsetEntityContext()
	*/
	@Override
	public void unsetEntityContext() throws EJBException, RemoteException {
		super.unsetEntityContext();
		ctx = null;
	}

	@Override
	public void ejbRemove() throws javax.ejb.RemoveException {
		super.ejbRemove();
		// Deletes by the context's key rather than the bean's own id field.
		getDao().remove((CloudTypePK)ctx.getPrimaryKey());
	}

	private static CloudTypeDAO dao = null;

	/**
	 * Synchronized so that only one DAO is created and initialised. All instances of this class
	 * share it.
	 */
	protected static synchronized CloudTypeDAO getDao() {
		if (dao != null) {
			return dao;
		} else {
			dao = new CloudTypeDAOImpl();
			dao.init();
			return dao;
		}
	}

}
