/*
 * Declares the persistence operations for billing alarm records: loading a record into a bean,
 * storing a bean back, creating, removing, listing every key and looking one up by key.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.ejb.entity.BillingAlarmBean;
import com.albelor.cloud.ejb.entity.BillingAlarmPK;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface BillingAlarmDAO {
	void init();
	void load(BillingAlarmPK pk, BillingAlarmBean ejb) throws EJBException;
	void store(BillingAlarmBean ejb) throws EJBException;
	void remove(BillingAlarmPK pk) throws RemoveException, EJBException;
	/**
	 * Returns the primary key under which the new record was inserted.
	 */
	BillingAlarmPK create(BillingAlarmBean ejb) throws CreateException, EJBException;
	Collection findAll() throws FinderException;
	BillingAlarmPK findByPrimaryKey(BillingAlarmPK pk) throws FinderException;
}
