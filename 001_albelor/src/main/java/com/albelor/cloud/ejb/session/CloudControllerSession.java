/*
 * Session bean for the cloud controller. It adds the SessionBean lifecycle to CloudControllerBean
 * and forwards activation, passivation, context setting and removal to the superclass.
 */
package com.albelor.cloud.ejb.session;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CloudControllerSession extends CloudControllerBean implements
		SessionBean {

	/**
	 * コンストラクタ
	 */
	public CloudControllerSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * Unlike the other callbacks, this one and ejbCreate do nothing and call no superclass method.
	 */
	public void unsetSessionContext() {		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	}
}
