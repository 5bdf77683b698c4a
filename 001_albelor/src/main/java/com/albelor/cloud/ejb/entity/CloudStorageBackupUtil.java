/*
 * Each call opens a new InitialContext and resolves the bare JNDI_NAME, caching nothing; a failed
 * lookup propagates as NamingException.
 */
package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudStorageBackup.
 */
public class CloudStorageBackupUtil {
	public static CloudStorageBackupLocalHome getLocalHome() throws NamingException {
		return (CloudStorageBackupLocalHome) new InitialContext().lookup(CloudStorageBackupLocalHome.JNDI_NAME);
	}
}
