/*
 * Declares the local home of the CloudUser entity, which creates a user from a CloudUserData and
 * finds users by key, all at once, or by a Filter array.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * CloudUser Local Home.
 */
public interface CloudUserLocalHome extends EJBLocalHome {
	public final static String COMP_NAME = "java:comp/env/ejb/CloudUserLocal";
	/**
	 * The name that CloudUserUtil.getLocalHome looks up in a new initial context.
	 */
	public final static String JNDI_NAME = "CloudUserLocal";

	public CloudUserLocal create(CloudUserData detail) throws CreateException;

	public Collection findAll() throws FinderException;

	public CloudUserLocal findByPrimaryKey(CloudUserPK pk) throws FinderException;

	public Collection findByFilter(Filter[] filters) throws FinderException;
}
