/*
 * Declares the persistence operations for cloud template records: load into a bean, store from it,
 * create, remove, list every key, find one by primary key and find keys by filter.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudTemplateBean;
import com.albelor.cloud.ejb.entity.CloudTemplatePK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface CloudTemplateDAO {
	void init();
	void load(CloudTemplatePK pk, CloudTemplateBean ejb) throws EJBException;
	void store(CloudTemplateBean ejb) throws EJBException;
	void remove(CloudTemplatePK pk) throws RemoveException, EJBException;
	CloudTemplatePK create(CloudTemplateBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	CloudTemplatePK findByPrimaryKey(CloudTemplatePK pk) throws FinderException;
	/**
	 * Returns the primary keys of the template records that the given filters select.
	 */
	Collection findByFilter(Filter[] filter)throws FinderException;
}
