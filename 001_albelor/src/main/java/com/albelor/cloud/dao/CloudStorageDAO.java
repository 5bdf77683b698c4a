/*
 * Declares the persistence operations for cloud storage records: load into a bean, store from it,
 * create, remove, list every key, find one by primary key and find keys by filter.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudStorageBean;
import com.albelor.cloud.ejb.entity.CloudStoragePK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface CloudStorageDAO {
	void init();
	void load(CloudStoragePK pk, CloudStorageBean ejb) throws EJBException;
	void store(CloudStorageBean ejb) throws EJBException;
	void remove(CloudStoragePK pk) throws RemoveException, EJBException;
	CloudStoragePK create(CloudStorageBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	CloudStoragePK findByPrimaryKey(CloudStoragePK pk) throws FinderException;
	/**
	 * Returns the primary keys of the storage records that the given filters select.
	 */
	Collection findByFilter(Filter[] filter)throws FinderException;
}
