/*
 * Declares the persistence operations for cloud storage backup records: load a record into a bean,
 * store a bean back, create, remove, list every key, look one up by primary key and list the keys
 * matching filters.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudStorageBackupBean;
import com.albelor.cloud.ejb.entity.CloudStorageBackupPK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface CloudStorageBackupDAO {
	void init();
	void load(CloudStorageBackupPK pk, CloudStorageBackupBean ejb) throws EJBException;
	void store(CloudStorageBackupBean ejb) throws EJBException;
	void remove(CloudStorageBackupPK pk) throws RemoveException, EJBException;
	CloudStorageBackupPK create(CloudStorageBackupBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	CloudStorageBackupPK findByPrimaryKey(CloudStorageBackupPK pk) throws FinderException;
	/**
	 * Returns the primary keys of the storage backup records that the given filters select.
	 */
	Collection findByFilter(Filter[] filter)throws FinderException;
}
