package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudInstance.
 */
public class CloudInstanceUtil {
	public static CloudInstanceLocalHome getLocalHome() throws NamingException {
		return (CloudInstanceLocalHome) new InitialContext().lookup(CloudInstanceLocalHome.JNDI_NAME);
	}
}
