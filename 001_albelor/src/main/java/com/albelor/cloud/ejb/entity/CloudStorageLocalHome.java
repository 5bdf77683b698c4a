/*
 * Declares how callers obtain storage entities from the container's local home: create one from a
 * CloudStorageData, look one up by its CloudStoragePK, or fetch collections of all entities or of
 * those matching an array of Filter objects. COMP_NAME and JNDI_NAME give the names for that
 * lookup.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface CloudStorageLocalHome extends EJBLocalHome {

	/** コンポーネント名 */
	public static final String COMP_NAME =
			"java:comp/env/ejb/CloudStorageLocal";
	/** JNDI 名 */
	public static final String JNDI_NAME = "CloudStorageLocal";

	/**
	 * ホームインタフェースの生成メソッド
	 *
	 */
	public CloudStorageLocal create(
			CloudStorageData detail)
	throws CreateException;

	/**
	 * ホームインタフェースの属性情報取得用メソッド
	 *
	 */
	public Collection findAll() throws FinderException;

	/**
	 * ホームインタフェースの属性情報取得用メソッド
	 *
	 */
	public CloudStorageLocal findByPrimaryKey(CloudStoragePK pk) throws FinderException;

	/**
	 * ホームインタフェースの属性情報取得用メソッド
	 *
	 */
	public Collection findByFilter(Filter[] filters) throws FinderException;
}
