/*
 * Maps a cloud type record onto the table named in @Table, keeping its fields in one CloudTypeData
 * held by the bean. Each getter's @Column names the column it reads or writes, and the @PrimaryKey
 * getter supplies the key. ejbCreate fills that holder and returns its key, the finders are left
 * abstract for a subclass, and the lifecycle hooks do nothing here. The entity context is passed
 * on to the persistence manager from PersistenceUtil and cleared with null when unset.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.persistence.Column;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.persistence.PrimaryKey;
import com.albelor.cloud.persistence.Table;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * クラスCloudTypeとデータベースのマッピングクラス
 * 
 */

@Table(tableName = "cc_cloud_type_mst", pkType = CloudTypePK.class)
public abstract class CloudTypeBean implements EntityBean{
	private static final long serialVersionUID = 6435846386905935414L;

	/**
	 * Starts as an empty CloudTypeData so the accessors work before ejbCreate or setDetail runs;
	 * every getter and setter reads or writes through it.
	 */
	protected CloudTypeData detail = new CloudTypeData();

	/**
	 * Replaces the holder with a new CloudTypeData built from the argument and returns that
	 * holder's primary key.
	 */
	public CloudTypePK ejbCreate(CloudTypeData detail) throws CreateException {
		this.detail = new CloudTypeData(detail);
		return this.detail.getPrimaryKey();
	}

	public void ejbPostCreate(CloudTypeData detail) throws CreateException {
	}

	public abstract Collection ejbFindAll() throws FinderException;
	
	public abstract CloudTypePK ejbFindByPrimaryKey(CloudTypePK pk) throws FinderException;
	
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

	@Column("cloud_id")
	@PrimaryKey
	public String getId() {
		return detail.getId();
	}
	public void setId(String id) {
		detail.setId(id);
	}

	@Column("cloud_name")
	public String getName() {
		return detail.getName();
	}
	public void setName(String name) {
		detail.setName(name);
	}

	@Column("description")
	public String getDescription() {
		return detail.getDescription();
	}
	public void setDescription(String description) {
		detail.setDescription(description);
	}

	/**
	 * Returns the holder itself, so changes made to it show through the bean's getters.
	 */
	public CloudTypeData getDetail() {
		return detail;
	}
	public void setDetail(CloudTypeData detail) {
		this.detail = detail;
	}

	@Override
	public String toString() {
		return detail.toString();
	}

	public void setEntityContext(EntityContext ctx) throws EJBException,
			RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
		PersistenceUtil.getPersistenceManager().setContext(null);
	}
}
