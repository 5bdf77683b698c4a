// Stands in for the application server's EJB 2.1 container (local homes and locals, contexts,
// transactions, JNDI binding); see Container.
package com.albelor.container;

import com.albelor.commons.util.ConnectionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.SessionBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/**
 * Stands in for the application server's EJB 2.1 container, inside the manager (with
 * BeanHandler, BeanContext and LiveObjectFactory beside it). It offers:
 * <ul>
 * <li>the in-VM naming service (jnp) that {@code new InitialContext()} reaches through
 * jndi.properties, and {@code java:DefaultDS}, a DataSource over ConnectionManager;</li>
 * <li>BMP entity beans and stateless session beans behind their LocalHome and Local interfaces,
 * each home bound under the JNDI_NAME of its interface;</li>
 * <li>one transaction (ConnectionManager.begin/end) around each call on a home or a local, which
 * a call made during another joins: committed at its end, rolled back after an exception or
 * setRollbackOnly (a runtime exception in a joined call dooms the whole transaction);</li>
 * <li>the caller principal: a home looked up through a context whose environment holds
 * Context.SECURITY_PRINCIPAL makes its calls as that user, and the calls made during them (on
 * any bean) see the same principal in their EntityContext or SessionContext. Elsewhere, e.g. in
 * the scheduled jobs, the principal is {@link #ANONYMOUS}.</li>
 * </ul>
 * Deployment API, for the start class and the tests:
 * <pre>
 * Container.start();                           // naming service and java:DefaultDS, once
 * Container.deployEntity(XxxLocalHome.class, XxxLocal.class, XxxBMP.class);
 * Container.deploySession(YyyLocalHome.class, YyyLocal.class, YyySessionBean.class);
 * Container.bind("DBMSScheduler", scheduler);  // any other live object
 * </pre>
 * Deploying again under the same name replaces the earlier deployment.
 */
public class Container {
	/** The caller principal's name where no user makes the call. */
	public static final String ANONYMOUS = "anonymous";

	/** What a call on a home or a local runs in its transaction. */
	interface Work {
		Object run() throws Throwable;
	}

	static final Map<String, Object> live = new ConcurrentHashMap<>();
	private static final ThreadLocal<String> caller = new ThreadLocal<>();
	private static final ThreadLocal<boolean[]> rollbackOnly = new ThreadLocal<>();
	private static boolean started;

	/**
	 * Starts the naming service in this VM and binds java:DefaultDS; later calls do nothing.
	 */
	public static synchronized void start() throws NamingException {
		if (started)
			return;
		NamingContext.setLocal(new NamingServer());
		started = true;
		bind("java:DefaultDS", Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] {DataSource.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("getConnection"))
					return ConnectionManager.getConnectionManager().getConnection();
				if (method.getName().equals("toString"))
					return "java:DefaultDS";
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	/**
	 * Deploys a BMP entity bean: create → ejbCreate/ejbPostCreate, find* → ejbFind*,
	 * remove → ejbRemove; any other call on a local runs ejbLoad, the bean's method, ejbStore.
	 */
	public static void deployEntity(Class<? extends EJBLocalHome> home, Class<? extends EJBLocalObject> local,
			Class<? extends EntityBean> bean) throws NamingException {
		bind(jndiName(home), new BeanHandler(home, local, bean, true));
	}

	/**
	 * Deploys a stateless session bean: create → a new bean, setSessionContext, ejbCreate; a call
	 * on the local runs the bean's method of the same name.
	 */
	public static void deploySession(Class<? extends EJBLocalHome> home, Class<? extends EJBLocalObject> local,
			Class<? extends SessionBean> bean) throws NamingException {
		bind(jndiName(home), new BeanHandler(home, local, bean, false));
	}

	/**
	 * Binds a live object under name. jnp keeps only serializable values, so the binding is a
	 * Reference that LiveObjectFactory turns back into the object. Missing parent contexts of name
	 * are created.
	 */
	public static void bind(String name, Object obj) throws NamingException {
		live.put(name, obj);
		Context ctx = new InitialContext();
		Name parsed = ctx.getNameParser("").parse(name);
		for (int i = 1; i < parsed.size(); ++i) {
			try {
				ctx.createSubcontext(parsed.getPrefix(i));
			} catch (NameAlreadyBoundException e) {
			}
		}
		ctx.rebind(name, new Reference(obj.getClass().getName(),
				new StringRefAddr(LiveObjectFactory.ADDRESS, name), LiveObjectFactory.class.getName(), null));
	}

	private static String jndiName(Class<?> home) throws NamingException {
		try {
			return (String) home.getField("JNDI_NAME").get(null);
		} catch (ReflectiveOperationException e) {
			throw new NamingException(home.getName() + " has no JNDI_NAME");
		}
	}

	/**
	 * Runs work as principal (null: as the current caller) in the running transaction, or in a
	 * new one that ends with it.
	 */
	static Object run(String principal, Work work) throws Throwable {
		String outer = caller.get();
		if (principal != null)
			caller.set(principal);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		boolean owner = cm.begin();
		if (owner)
			rollbackOnly.set(new boolean[1]);
		boolean failed = true;
		try {
			Object result = work.run();
			failed = false;
			return result;
		} catch (RuntimeException | Error e) {
			if (rollbackOnly.get() != null)
				rollbackOnly.get()[0] = true;
			throw e;
		} finally {
			if (owner) {
				boolean commit = !failed && !rollbackOnly.get()[0];
				rollbackOnly.remove();
				cm.end(commit);
			}
			caller.set(outer);
		}
	}

	static Principal getCallerPrincipal() {
		final String name = caller.get() != null ? caller.get() : ANONYMOUS;
		return new Principal() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	static void setRollbackOnly() {
		transaction()[0] = true;
	}

	static boolean getRollbackOnly() {
		return transaction()[0];
	}

	private static boolean[] transaction() {
		if (rollbackOnly.get() == null)
			throw new IllegalStateException("no transaction");
		return rollbackOnly.get();
	}
}
