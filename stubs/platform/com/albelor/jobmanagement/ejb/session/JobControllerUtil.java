// Stands in for the job engine of the platform (see JobControllerBean).
package com.albelor.jobmanagement.ejb.session;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Stands in for the job engine's lookup of its controller home (see JobControllerBean).
 */
public class JobControllerUtil {
	public static JobControllerLocalHome getLocalHome() throws NamingException {
		return (JobControllerLocalHome) new InitialContext().lookup(JobControllerLocalHome.JNDI_NAME);
	}
}
