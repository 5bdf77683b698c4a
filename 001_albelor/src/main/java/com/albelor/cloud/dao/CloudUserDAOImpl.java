/*
 * Persists CloudUser entities by forwarding each call to the one persistence manager from
 * PersistenceUtil, always naming CloudUserBean as the type. Create returns the new row's key, and
 * the finders return keys rather than beans; load fills a given bean from a key. Untyped key lists
 * from the manager are recast element by element into CloudUserPK lists.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudUserBean;
import com.albelor.cloud.ejb.entity.CloudUserPK;
import com.albelor.cloud.persistence.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudUserDAOImpl implements CloudUserDAO {
	
	protected static Log m_log = LogFactory.getLog(CloudUserDAOImpl.class);
	/**
	 * Passed wherever the manager needs the entity class to find the users table and its mapping.
	 */
	protected static Class<CloudUserBean> type = CloudUserBean.class;

	@Override
	public CloudUserPK create(CloudUserBean ejb) throws CreateException, EJBException {
		PersistenceUtil.getPersistenceManager().insert(ejb);
		// Taken from the bean's detail once the insert has succeeded; a failed insert throws
		// before this line.
		return ejb.getDetail().getPrimaryKey();
	}

	@Override
	public List<CloudUserPK> findAll() throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findAll(type);
		List<CloudUserPK> pkBas = new ArrayList<>();
		// A ClassCastException arises here if the manager returns a key that is not a CloudUserPK.
		for(Object pk : pks) pkBas.add((CloudUserPK)pk);
		return pkBas;
	}
	
	@Override
	public void init() {
		m_log.debug("init");
	}
	
	@Override
	public void load(CloudUserPK pk, CloudUserBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().load(pk, ejb);
	}
	
	@Override
	public void store(CloudUserBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().store(ejb);
	}
	
	@Override
	public void remove(CloudUserPK pk) throws RemoveException, EJBException {
		// The row to delete is found by key only; the bean class just selects the table.
		PersistenceUtil.getPersistenceManager().remove(type, pk);
	}

	@Override
	public CloudUserPK findByPrimaryKey(CloudUserPK pk) throws FinderException {
		return PersistenceUtil.getPersistenceManager().findByPrimaryKey(type, pk);
	}

	@Override
	public List<CloudUserPK> findByFilter(Filter[] filter) throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findByFilter(type, filter);
		List<CloudUserPK> pkCus = new ArrayList<>();
		// Every key of a row matching the filters is cast and added, in the manager's order.
		for(Object pk : pks) pkCus.add((CloudUserPK)pk);
		return pkCus;
	}

}
