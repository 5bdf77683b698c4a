/*
 * Local home for the backup entity: create builds one from a CloudInstanceBackupData, and the
 * finders return all entities, one entity by its three-field key, or those matching an array of
 * Filter conditions.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface CloudInstanceBackupLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CloudInstanceBackupLocal";

	public static final String JNDI_NAME = "CloudInstanceBackupLocal";

	public CloudInstanceBackupLocal create(CloudInstanceBackupData detail) throws CreateException;
	public Collection findAll() throws FinderException;
	public CloudInstanceBackupLocal findByPrimaryKey(CloudInstanceBackupPK pk) throws FinderException;
	public Collection findByFilter(Filter[] filters) throws FinderException;
}
