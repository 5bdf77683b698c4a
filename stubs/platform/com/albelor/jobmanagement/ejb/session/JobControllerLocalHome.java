// Stands in for the job engine of the platform (see JobControllerBean).
package com.albelor.jobmanagement.ejb.session;

/**
 * Stands in for the home of the job engine's controller (see JobControllerBean).
 */
public interface JobControllerLocalHome extends javax.ejb.EJBLocalHome {
	public static final java.lang.String COMP_NAME = "java:comp/env/ejb/JobControllerLocal";
	public static final java.lang.String JNDI_NAME = "JobControllerLocal";

	com.albelor.jobmanagement.ejb.session.JobControllerLocal create()
			throws javax.ejb.CreateException;
}
