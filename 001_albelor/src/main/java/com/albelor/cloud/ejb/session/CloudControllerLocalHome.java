/*
 * Local home used to create the controller's local object; COMP_NAME is its component-environment
 * lookup name and JNDI_NAME its plain name.
 */
package com.albelor.cloud.ejb.session;

public interface CloudControllerLocalHome extends javax.ejb.EJBLocalHome {
	public static final java.lang.String COMP_NAME = "java:comp/env/ejb/CloudControllerLocal";
	public static final java.lang.String JNDI_NAME = "CloudControllerLocal";
	
	com.albelor.cloud.ejb.session.CloudControllerLocal create()
			throws javax.ejb.CreateException;
}
