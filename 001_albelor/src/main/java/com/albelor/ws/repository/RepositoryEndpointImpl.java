/*
 * Serves the facility tree over SOAP. getFacilityTree first checks the caller's Basic credentials,
 * then looks up the controller's local home in a naming context bound to the caller's account. It
 * creates the bean and asks for the tree in the server's default locale. Faults of type
 * HinemosUnknown pass through unchanged, and any other failure is logged and wrapped in one.
 */
package com.albelor.ws.repository;

import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;
import com.albelor.repository.bean.FacilityTreeItem;
import com.albelor.repository.ejb.session.RepositoryControllerLocalHome;
import com.albelor.ws.endpoint.HttpAuthenticator;

import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.jboss.logging.Logger;

/**
 * JAX-WS endpoint of the RepositoryEndpoint interface; the controller is looked up under the
 * caller's account, as in CloudEndpointImpl.
 */
@WebService(
		serviceName = "RepositoryEndpointService",
		portName = "RepositoryEndpointPort",
		targetNamespace = "http://repository.ws.albelor.com",
		endpointInterface = "com.albelor.ws.repository.RepositoryEndpoint")
public class RepositoryEndpointImpl implements RepositoryEndpoint {
	/**
	 * The container injects this context, and HttpAuthenticator reads the HTTP request headers
	 * from it.
	 */
	@Resource
	private WebServiceContext wsctx;

	/**
	 * Needs valid credentials but no particular right: the manager has no repository role.
	 */
	@Override
	public FacilityTreeItem getFacilityTree() throws InvalidUserPass, InvalidRole, HinemosUnknown {
		Logger.getLogger(RepositoryEndpointImpl.class).debug("calling getFacilityTree");
		// With an empty role list the loop over demanded roles never throws, so any user with the
		// right password passes.
		HttpAuthenticator.authCheck(wsctx, new ArrayList<String>());
		try {
			RepositoryControllerLocalHome localHome = (RepositoryControllerLocalHome) HttpAuthenticator.getContext(
					HttpAuthenticator.getAccount(wsctx)).lookup(RepositoryControllerLocalHome.JNDI_NAME);
			return localHome.create().getFacilityTree(Locale.getDefault());
		} catch (HinemosUnknown e) {
			throw e;
		} catch (Exception e) {
			Logger.getLogger(RepositoryEndpointImpl.class).error(e.getMessage(), e);
			throw new HinemosUnknown(e);
		}
	}
}
