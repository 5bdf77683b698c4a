/*
 * Local factory and finder entry point for cloud template entities: create takes a
 * CloudTemplateData, and the finders return one entity or a collection of them.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * CloudTemplate local home interface.
 *
 */
public interface CloudTemplateLocalHome extends javax.ejb.EJBLocalHome {

	/**
	 * Environment-relative lookup name, as opposed to the bare JNDI_NAME below.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CloudTemplateLocal";

	public static final String JNDI_NAME = "CloudTemplateLocal";

	public CloudTemplateLocal create(CloudTemplateData detail) throws CreateException;

	public java.util.Collection findAll() throws FinderException;

	public CloudTemplateLocal findByPrimaryKey(CloudTemplatePK pk) throws FinderException;

	public java.util.Collection findByFilter(Filter[] filters) throws FinderException;

}
