/*
 * Implements the cloud instance operations as thin pass-throughs to the persistence manager from
 * PersistenceUtil, fetched again on every call. Nothing is held per instance; the static type
 * field names the entity class for the finders and remove. Keys returned by the manager as plain
 * objects are cast to CloudInstancePK one by one.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudInstanceBean;
import com.albelor.cloud.ejb.entity.CloudInstancePK;
import com.albelor.cloud.persistence.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudInstanceDAOImpl implements CloudInstanceDAO {
	
	protected static Log m_log = LogFactory.getLog(CloudInstanceDAOImpl.class);
	/**
	 * Given to findAll, findByFilter, remove and findByPrimaryKey so the manager knows which
	 * entity class to query.
	 */
	protected static Class<CloudInstanceBean> type = CloudInstanceBean.class;

	@Override
	public CloudInstancePK create(CloudInstanceBean ejb) throws CreateException, EJBException {
		PersistenceUtil.getPersistenceManager().insert(ejb);
		// The key comes from the bean's detail once insert has finished.
		return ejb.getDetail().getPrimaryKey();
	}

	@Override
	public List<CloudInstancePK> findAll() throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findAll(type);
		List<CloudInstancePK> pkBas = new ArrayList<>();
		// A non-key element would throw ClassCastException here; an empty result yields an empty
		// list.
		for(Object pk : pks) pkBas.add((CloudInstancePK)pk);
		return pkBas;
	}
	
	@Override
	public void init() {
		m_log.debug("init");
	}
	
	@Override
	public void load(CloudInstancePK pk, CloudInstanceBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().load(pk, ejb);
	}
	
	@Override
	public void store(CloudInstanceBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().store(ejb);
	}
	
	@Override
	public void remove(CloudInstancePK pk) throws RemoveException, EJBException {
		PersistenceUtil.getPersistenceManager().remove(type, pk);
	}

	@Override
	public CloudInstancePK findByPrimaryKey(CloudInstancePK pk) throws FinderException {
		return PersistenceUtil.getPersistenceManager().findByPrimaryKey(type, pk);
	}

	@Override
	public List<CloudInstancePK> findByFilter(Filter[] filter) throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findByFilter(type, filter);
		List<CloudInstancePK> pkCus = new ArrayList<>();
		// Same element-by-element cast as findAll, applied to the filter results.
		for(Object pk : pks) pkCus.add((CloudInstancePK)pk);
		return pkCus;
	}

}
