/*
 * Local EJB home of the notify controller, looked up by JNDI_NAME in NotifyControllerUtil;
 * SendQueue calls notify on the local bean that create() yields.
 */
package com.albelor.notify.ejb.session;

public interface NotifyControllerLocalHome extends javax.ejb.EJBLocalHome {
	public static final java.lang.String COMP_NAME = "java:comp/env/ejb/NotifyControllerLocal";
	public static final java.lang.String JNDI_NAME = "NotifyControllerLocal";

	com.albelor.notify.ejb.session.NotifyControllerLocal create()
			throws javax.ejb.CreateException;
}
