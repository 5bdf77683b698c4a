/*
 * Local EJB home of the repository controller, which RepositoryControllerUtil looks up under
 * JNDI_NAME in a new initial context; create() yields the controller's local bean.
 */
package com.albelor.repository.ejb.session;

public interface RepositoryControllerLocalHome extends javax.ejb.EJBLocalHome {
	public static final java.lang.String COMP_NAME = "java:comp/env/ejb/RepositoryControllerLocal";
	public static final java.lang.String JNDI_NAME = "RepositoryControllerLocal";

	com.albelor.repository.ejb.session.RepositoryControllerLocal create()
			throws javax.ejb.CreateException;
}
