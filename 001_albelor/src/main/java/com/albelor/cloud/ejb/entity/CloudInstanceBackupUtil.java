/*
 * Each call opens a new InitialContext and resolves the bare JNDI_NAME, caching nothing; a failed
 * lookup propagates as NamingException.
 */
package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudInstanceBackup.
 */
public class CloudInstanceBackupUtil {
	public static CloudInstanceBackupLocalHome getLocalHome() throws NamingException {
		return (CloudInstanceBackupLocalHome) new InitialContext().lookup(CloudInstanceBackupLocalHome.JNDI_NAME);
	}
}
