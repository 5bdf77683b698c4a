/*
 * Local home for cloud instance entities. create passes a CloudInstanceData to
 * CloudInstanceBean.ejbCreate, which copies it and derives the key. The finders return all
 * entities, one entity by CloudInstancePK, or those matching a Filter array.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface CloudInstanceLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CloudInstanceLocal";

	public static final String JNDI_NAME = "CloudInstanceLocal";

	public CloudInstanceLocal create(CloudInstanceData detail) throws CreateException;
	public Collection findAll() throws FinderException;
	public CloudInstanceLocal findByPrimaryKey(CloudInstancePK pk) throws FinderException;
	public Collection findByFilter(Filter[] filters) throws FinderException;
}
