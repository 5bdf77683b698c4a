/*
 * Local home for cloud type entities: creates one from a CloudTypeData and finds all of them, one
 * by primary key, or those matching a Filter array.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * セッションBeanからデータベース接続を行う際の窓口
 * データベース接続を容易にコーディングすることが可能。
 * 
 */
public interface CloudTypeLocalHome extends EJBLocalHome {
/**
 * Environment-relative lookup name; JNDI_NAME below is the bare name.
 */
public final static String COMP_NAME = "java:comp/env/ejb/CloudTypeLocal";
public final static String JNDI_NAME = "CloudTypeLocal";

public CloudTypeLocal create(CloudTypeData detail) throws CreateException;

public Collection findAll() throws FinderException;

public CloudTypeLocal findByPrimaryKey(CloudTypePK pk) throws FinderException;

public Collection findByFilter(Filter[] filters) throws FinderException;
}
