/*
 * Implements the cloud instance backup operations by forwarding each one to the persistence
 * manager obtained from PersistenceUtil on every call. The class keeps no per-instance state; the
 * static type field tells the manager which entity class a find or remove concerns. The finder
 * results come back from the manager as plain objects and are cast to CloudInstanceBackupPK before
 * they are returned.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupBean;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupPK;
import com.albelor.cloud.persistence.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudInstanceBackupDAOImpl implements CloudInstanceBackupDAO {
	
	protected static Log m_log = LogFactory.getLog(CloudInstanceBackupDAOImpl.class);
	/**
	 * Shared by findAll, findByFilter, remove and findByPrimaryKey, whose other arguments do not
	 * name the entity class.
	 */
	protected static Class<CloudInstanceBackupBean> type = CloudInstanceBackupBean.class;

	@Override
	public CloudInstanceBackupPK create(CloudInstanceBackupBean ejb) throws CreateException, EJBException {
		PersistenceUtil.getPersistenceManager().insert(ejb);
		// The returned key is read from the bean's detail after the insert, not built here.
		return ejb.getDetail().getPrimaryKey();
	}

	@Override
	public List<CloudInstanceBackupPK> findAll() throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findAll(type);
		List<CloudInstanceBackupPK> pkBas = new ArrayList<>();
		// Copies into a typed list one element at a time; a non-key element throws
		// ClassCastException.
		for(Object pk : pks) pkBas.add((CloudInstanceBackupPK)pk);
		return pkBas;
	}
	
	@Override
	public void init() {
		m_log.debug("init");
	}
	
	@Override
	public void load(CloudInstanceBackupPK pk, CloudInstanceBackupBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().load(pk, ejb);
	}
	
	@Override
	public void store(CloudInstanceBackupBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().store(ejb);
	}
	
	@Override
	public void remove(CloudInstanceBackupPK pk) throws RemoveException, EJBException {
		PersistenceUtil.getPersistenceManager().remove(type, pk);
	}

	@Override
	public CloudInstanceBackupPK findByPrimaryKey(CloudInstanceBackupPK pk) throws FinderException {
		return PersistenceUtil.getPersistenceManager().findByPrimaryKey(type, pk);
	}

	@Override
	public List<CloudInstanceBackupPK> findByFilter(Filter[] filter) throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findByFilter(type, filter);
		List<CloudInstanceBackupPK> pkCus = new ArrayList<>();
		// Same cast-and-copy as findAll; when no record matches the filters, the result is an
		// empty list rather than null.
		for(Object pk : pks) pkCus.add((CloudInstanceBackupPK)pk);
		return pkCus;
	}

}
