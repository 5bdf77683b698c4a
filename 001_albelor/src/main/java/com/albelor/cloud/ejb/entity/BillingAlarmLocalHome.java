/*
 * Declares the local home for billing alarms: names for the lookup plus a primary-key finder, an
 * all-rows finder, and creation from a BillingAlarmData.
 */
package com.albelor.cloud.ejb.entity;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * BillingAlarm Local Home.
 */
public interface BillingAlarmLocalHome extends EJBLocalHome {
	/**
	 * Environment-relative name under java:comp/env, used for lookups from within a component;
	 * JNDI_NAME is the shorter plain name.
	 */
	public static String COMP_NAME = "java:comp/env/ejb/BillingAlarmLocal";
	public static String JNDI_NAME = "BillingAlarmLocal";

	public BillingAlarmLocal findByPrimaryKey(BillingAlarmPK pk)
			throws FinderException;

	/**
	 * Returns a raw Collection with no element type in the signature.
	 */
	public Collection findAll()
			throws FinderException;

	public BillingAlarmLocal create(BillingAlarmData dtl)
			throws CreateException;

}
