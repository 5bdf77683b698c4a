package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudStorage.
 */
public class CloudStorageUtil {
	public static CloudStorageLocalHome getLocalHome() throws NamingException {
		return (CloudStorageLocalHome) new InitialContext().lookup(CloudStorageLocalHome.JNDI_NAME);
	}
}
