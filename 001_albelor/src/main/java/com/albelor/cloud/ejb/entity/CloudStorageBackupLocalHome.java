/*
 * Declares the local home through which callers create a backup snapshot entity from a
 * CloudStorageBackupData and look entities up: all of them, by composite key, or by an array of
 * Filter conditions.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface CloudStorageBackupLocalHome extends EJBLocalHome {

	/**
	 * COMP_NAME is the lookup name under the component environment; JNDI_NAME is the bare name
	 * without that prefix.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CloudStorageBackupLocal";
	public static final String JNDI_NAME = "CloudStorageBackupLocal";

	public CloudStorageBackupLocal create(CloudStorageBackupData detail) throws CreateException;

	public Collection findAll() throws FinderException;

	public CloudStorageBackupLocal findByPrimaryKey(CloudStorageBackupPK pk) throws FinderException;

	public Collection findByFilter(Filter[] filters) throws FinderException;

}
