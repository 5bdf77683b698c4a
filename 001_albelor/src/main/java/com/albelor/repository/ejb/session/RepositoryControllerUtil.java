package com.albelor.repository.ejb.session;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the home of the repository controller.
 */
public class RepositoryControllerUtil {
	public static RepositoryControllerLocalHome getLocalHome() throws NamingException {
		return (RepositoryControllerLocalHome) new InitialContext().lookup(RepositoryControllerLocalHome.JNDI_NAME);
	}
}
