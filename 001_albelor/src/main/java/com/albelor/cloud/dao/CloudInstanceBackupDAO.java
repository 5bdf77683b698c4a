/*
 * Declares the persistence operations for cloud instance backup records: load a record into a
 * bean, store a bean back, create, remove, list every key, look one up by primary key and list the
 * keys matching filters.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupBean;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupPK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface CloudInstanceBackupDAO {
	void init();
	void load(CloudInstanceBackupPK pk, CloudInstanceBackupBean ejb) throws EJBException;
	void store(CloudInstanceBackupBean ejb) throws EJBException;
	void remove(CloudInstanceBackupPK pk) throws RemoveException, EJBException;
	CloudInstanceBackupPK create(CloudInstanceBackupBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	CloudInstanceBackupPK findByPrimaryKey(CloudInstanceBackupPK pk) throws FinderException;
	/**
	 * Returns the primary keys of the records that the given filters select.
	 */
	Collection findByFilter(Filter[] filter)throws FinderException;
}
