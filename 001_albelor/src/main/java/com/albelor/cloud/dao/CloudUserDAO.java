/*
 * Contract for CloudUserBean persistence. create returns the new key, load fills a bean from a
 * key, store writes it back and remove deletes by key. The finders return keys rather than beans.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudUserBean;
import com.albelor.cloud.ejb.entity.CloudUserPK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Persistence operations for CloudUserBean, addressed by CloudUserPK, including lookup by filter.
 */
public interface CloudUserDAO {
	void init();
	/**
	 * Fills the bean passed in, in place, instead of returning a new one.
	 */
	void load(CloudUserPK pk, CloudUserBean ejb) throws EJBException;
	void store(CloudUserBean ejb) throws EJBException;
	void remove(CloudUserPK pk) throws RemoveException, EJBException;
	CloudUserPK create(CloudUserBean ejb) throws CreateException, EJBException;
	/**
	 * Raw Collection: the implementation returns a List of CloudUserPK, so callers of this
	 * interface must cast each element.
	 */
	Collection findAll() throws FinderException;
	CloudUserPK findByPrimaryKey(CloudUserPK pk) throws FinderException;
	Collection findByFilter(Filter[] filter) throws FinderException;
}
