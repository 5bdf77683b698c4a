/*
 * Each call opens a new InitialContext and resolves the bare JNDI_NAME, caching nothing; a failed
 * lookup propagates as NamingException.
 */
package com.albelor.cloud.ejb.session;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudController.
 */
public class CloudControllerUtil {
	public static CloudControllerLocalHome getLocalHome() throws NamingException {
		return (CloudControllerLocalHome) new InitialContext().lookup(CloudControllerLocalHome.JNDI_NAME);
	}
}
