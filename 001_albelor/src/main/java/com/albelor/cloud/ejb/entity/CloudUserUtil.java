package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudUser.
 */
public class CloudUserUtil {
	public static CloudUserLocalHome getLocalHome() throws NamingException {
		return (CloudUserLocalHome) new InitialContext().lookup(CloudUserLocalHome.JNDI_NAME);
	}
}
