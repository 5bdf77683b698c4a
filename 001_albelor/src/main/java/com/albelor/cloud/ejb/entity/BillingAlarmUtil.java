package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of BillingAlarm.
 */
public class BillingAlarmUtil {
	public static BillingAlarmLocalHome getLocalHome() throws NamingException {
		return (BillingAlarmLocalHome) new InitialContext().lookup(BillingAlarmLocalHome.JNDI_NAME);
	}
}
