/*
 * Implements the billing alarm operations by forwarding each call to the persistence manager,
 * fetched from PersistenceUtil on every call. No per-instance state is kept; init only writes a
 * debug line. The static type field tells the manager which entity class a lookup or removal
 * concerns.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.ejb.entity.BillingAlarmBean;
import com.albelor.cloud.ejb.entity.BillingAlarmPK;
import com.albelor.cloud.persistence.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingAlarmDAOImpl implements BillingAlarmDAO {
	
	protected static Log m_log = LogFactory.getLog(BillingAlarmDAOImpl.class);
	/**
	 * Passed to findAll, remove and findByPrimaryKey, whose other arguments do not name the entity
	 * class.
	 */
	protected static Class<BillingAlarmBean> type = BillingAlarmBean.class;
	
	@Override
	public BillingAlarmPK create(BillingAlarmBean ejb) throws CreateException, EJBException {
		PersistenceUtil.getPersistenceManager().insert(ejb);
		// The key is read from the bean's detail only after insert has run.
		return ejb.getDetail().getPrimaryKey();
	}

	@Override
	public List<BillingAlarmPK> findAll() throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findAll(type);
		List<BillingAlarmPK> pkBas = new ArrayList<>();
		// Each element is cast, so an element that is not a BillingAlarmPK throws
		// ClassCastException; an empty result gives an empty list.
		for(Object pk : pks) pkBas.add((BillingAlarmPK)pk);
		return pkBas;
	}
	
	@Override
	public void init() {
		m_log.debug("init");
	}
	
	@Override
	public void load(BillingAlarmPK pk, BillingAlarmBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().load(pk, ejb);
	}
	
	@Override
	public void store(BillingAlarmBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().store(ejb);
	}
	
	@Override
	public void remove(BillingAlarmPK pk) throws RemoveException, EJBException {
		PersistenceUtil.getPersistenceManager().remove(type, pk);
	}

	@Override
	public BillingAlarmPK findByPrimaryKey(BillingAlarmPK pk) throws FinderException {
		return PersistenceUtil.getPersistenceManager().findByPrimaryKey(type, pk);
	}

}
