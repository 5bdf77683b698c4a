// Stands in for the application server's EJB 2.1 container (local homes and locals, contexts,
// transactions, JNDI binding); see Container.
package com.albelor.container;

import java.security.Principal;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Stands in for the application server's binding of live objects in JNDI (see Container): turns
 * the Reference bound by Container.bind back into the object, and a deployed bean into a home
 * that makes its calls as the principal of the context that looks it up.
 */
public class LiveObjectFactory implements ObjectFactory {
	static final String ADDRESS = "live";

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		Object live = Container.live.get(((Reference) obj).get(ADDRESS).getContent());
		if (!(live instanceof BeanHandler))
			return live;
		Object principal = environment == null ? null : environment.get(Context.SECURITY_PRINCIPAL);
		if (principal instanceof Principal)
			principal = ((Principal) principal).getName();
		return ((BeanHandler) live).home(principal == null ? null : principal.toString());
	}
}
