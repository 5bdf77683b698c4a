package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudType.
 */
public class CloudTypeUtil {
	public static CloudTypeLocalHome getLocalHome() throws NamingException {
		return (CloudTypeLocalHome) new InitialContext().lookup(CloudTypeLocalHome.JNDI_NAME);
	}
}
