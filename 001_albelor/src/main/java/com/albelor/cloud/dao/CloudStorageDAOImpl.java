/*
 * Implements the cloud storage operations as direct pass-throughs to the persistence manager from
 * PersistenceUtil, fetched anew on each call. Nothing is held per instance; the static type field
 * names the entity class for the finders and remove. Keys returned as plain objects are cast to
 * CloudStoragePK one element at a time.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudStorageBean;
import com.albelor.cloud.ejb.entity.CloudStoragePK;
import com.albelor.cloud.persistence.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudStorageDAOImpl implements CloudStorageDAO {
	
	protected static Log m_log = LogFactory.getLog(CloudStorageDAOImpl.class);
	/**
	 * Passed to findAll, findByFilter, remove and findByPrimaryKey so the manager knows which
	 * entity class to use.
	 */
	protected static Class<CloudStorageBean> type = CloudStorageBean.class;
	
	@Override
	public CloudStoragePK create(CloudStorageBean ejb) throws CreateException, EJBException {
		PersistenceUtil.getPersistenceManager().insert(ejb);
		// The key is taken from the bean's detail once insert has run.
		return ejb.getDetail().getPrimaryKey();
	}

	@Override
	public List<CloudStoragePK> findAll() throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findAll(type);
		List<CloudStoragePK> pkBas = new ArrayList<>();
		// An element that is not a CloudStoragePK throws ClassCastException; an empty result
		// yields an empty list.
		for(Object pk : pks) pkBas.add((CloudStoragePK)pk);
		return pkBas;
	}
	
	@Override
	public void init() {
		m_log.debug("init");
	}
	
	@Override
	public void load(CloudStoragePK pk, CloudStorageBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().load(pk, ejb);
	}
	
	@Override
	public void store(CloudStorageBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().store(ejb);
	}
	
	@Override
	public void remove(CloudStoragePK pk) throws RemoveException, EJBException {
		PersistenceUtil.getPersistenceManager().remove(type, pk);
	}

	@Override
	public CloudStoragePK findByPrimaryKey(CloudStoragePK pk) throws FinderException {
		return PersistenceUtil.getPersistenceManager().findByPrimaryKey(type, pk);
	}

	@Override
	public List<CloudStoragePK> findByFilter(Filter[] filter) throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findByFilter(type, filter);
		List<CloudStoragePK> pkCus = new ArrayList<>();
		// Same element-by-element cast as findAll, applied to the filter results.
		for(Object pk : pks) pkCus.add((CloudStoragePK)pk);
		return pkCus;
	}

}
