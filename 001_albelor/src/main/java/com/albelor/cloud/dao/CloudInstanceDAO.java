/*
 * Declares the persistence operations for cloud instance records: load into a bean, store from it,
 * create, remove, list all keys, find one by primary key and find keys by filter.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudInstanceBean;
import com.albelor.cloud.ejb.entity.CloudInstancePK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface CloudInstanceDAO {
	void init();
	void load(CloudInstancePK pk, CloudInstanceBean ejb) throws EJBException;
	void store(CloudInstanceBean ejb) throws EJBException;
	void remove(CloudInstancePK pk) throws RemoveException, EJBException;
	CloudInstancePK create(CloudInstanceBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	CloudInstancePK findByPrimaryKey(CloudInstancePK pk) throws FinderException;
	/**
	 * Returns the primary keys of the cloud instances that the given filters select.
	 */
	Collection findByFilter(Filter[] filter)throws FinderException;
}
