/*
 * Declares the persistence operations for cloud type records: load a record into a bean, store a
 * bean back, create, remove, list every key, look one up by primary key and list the keys that
 * match filters.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudTypeBean;
import com.albelor.cloud.ejb.entity.CloudTypePK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface CloudTypeDAO {
	void init();
	void load(CloudTypePK pk, CloudTypeBean ejb) throws EJBException;
	void store(CloudTypeBean ejb) throws EJBException;
	void remove(CloudTypePK pk) throws RemoveException, EJBException;
	CloudTypePK create(CloudTypeBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	CloudTypePK findByPrimaryKey(CloudTypePK pk) throws FinderException;
	/**
	 * Returns the primary keys of the cloud type records that the given filters select.
	 */
	Collection findByFilter(Filter[] filter)throws FinderException;
}
