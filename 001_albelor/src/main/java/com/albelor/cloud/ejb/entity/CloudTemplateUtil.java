package com.albelor.cloud.ejb.entity;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the local home of CloudTemplate.
 */
public class CloudTemplateUtil {
	public static CloudTemplateLocalHome getLocalHome() throws NamingException {
		return (CloudTemplateLocalHome) new InitialContext().lookup(CloudTemplateLocalHome.JNDI_NAME);
	}
}
