/*
 * Implements the cloud storage backup operations by forwarding each one to the persistence manager
 * from PersistenceUtil, fetched on every call. There is no per-instance state; the static type
 * field tells the manager which entity class a finder or remove concerns. Results from findAll and
 * findByFilter arrive as plain objects and are cast to CloudStorageBackupPK before returning.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudStorageBackupBean;
import com.albelor.cloud.ejb.entity.CloudStorageBackupPK;
import com.albelor.cloud.persistence.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudStorageBackupDAOImpl implements CloudStorageBackupDAO {
	
	protected static Log m_log = LogFactory.getLog(CloudStorageBackupDAOImpl.class);
	/**
	 * Used by findAll, findByFilter, remove and findByPrimaryKey, whose other arguments do not
	 * carry the entity class.
	 */
	protected static Class<CloudStorageBackupBean> type = CloudStorageBackupBean.class;

	@Override
	public CloudStorageBackupPK create(CloudStorageBackupBean ejb) throws CreateException, EJBException {
		PersistenceUtil.getPersistenceManager().insert(ejb);
		// The key is read back from the bean's detail after the insert.
		return ejb.getDetail().getPrimaryKey();
	}

	@Override
	public List<CloudStorageBackupPK> findAll() throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findAll(type);
		List<CloudStorageBackupPK> pkBas = new ArrayList<>();
		// Each element is cast, so one that is not a CloudStorageBackupPK throws
		// ClassCastException.
		for(Object pk : pks) pkBas.add((CloudStorageBackupPK)pk);
		return pkBas;
	}
	
	@Override
	public void init() {
		m_log.debug("init");
	}
	
	@Override
	public void load(CloudStorageBackupPK pk, CloudStorageBackupBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().load(pk, ejb);
	}
	
	@Override
	public void store(CloudStorageBackupBean ejb) throws EJBException {
		PersistenceUtil.getPersistenceManager().store(ejb);
	}
	
	@Override
	public void remove(CloudStorageBackupPK pk) throws RemoveException, EJBException {
		PersistenceUtil.getPersistenceManager().remove(type, pk);
	}

	@Override
	public CloudStorageBackupPK findByPrimaryKey(CloudStorageBackupPK pk) throws FinderException {
		return PersistenceUtil.getPersistenceManager().findByPrimaryKey(type, pk);
	}

	@Override
	public List<CloudStorageBackupPK> findByFilter(Filter[] filter) throws FinderException {
		List<Object> pks = PersistenceUtil.getPersistenceManager().findByFilter(type, filter);
		List<CloudStorageBackupPK> pkCus = new ArrayList<>();
		// Same cast-and-copy as findAll; an empty filter result gives an empty list.
		for(Object pk : pks) pkCus.add((CloudStorageBackupPK)pk);
		return pkCus;
	}

}
