// Stands in for the application server's EJB 2.1 container (local homes and locals, contexts,
// transactions, JNDI binding); see Container.
package com.albelor.container;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Stands in for the application server's EntityContext and SessionContext (see Container): the
 * primary key, the home, the caller principal of the current call, the transaction's
 * rollback-only mark and lookup in the naming service. The principal is read at each call, so whichever context a shared object
 * (the persistence manager) holds answers for the thread that asks.
 */
class BeanContext implements InvocationHandler {
	private final Object home;
	Object key;

	BeanContext(Object home, Object key) {
		this.home = home;
		this.key = key;
	}

	<T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getPrimaryKey":
			return key;
		case "getCallerPrincipal":
			return Container.getCallerPrincipal();
		case "setRollbackOnly":
			Container.setRollbackOnly();
			return null;
		case "getRollbackOnly":
			return Container.getRollbackOnly();
		case "getEJBLocalHome":
			return home;
		case "lookup":
			try {
				return new InitialContext().lookup((String) args[0]);
			} catch (NamingException e) {
				throw new IllegalArgumentException(e);
			}
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "context of " + home + (key != null ? " " + key : "");
		default:
			throw new IllegalStateException(method.getName() + " is not offered by this container");
		}
	}
}
