package com.albelor.notify.ejb.session;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the home of the notify controller.
 */
public class NotifyControllerUtil {
	public static NotifyControllerLocalHome getLocalHome() throws NamingException {
		return (NotifyControllerLocalHome) new InitialContext().lookup(NotifyControllerLocalHome.JNDI_NAME);
	}
}
