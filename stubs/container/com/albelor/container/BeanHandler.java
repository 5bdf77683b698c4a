// Stands in for the application server's EJB 2.1 container (local homes and locals, contexts,
// transactions, JNDI binding); see Container.
package com.albelor.container;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stands in for the application server's local homes and local objects (see Container). One
 * handler is a deployment (bound in JNDI), a home made from it for one principal, or a local of
 * that home: an entity's primary key or a session bean instance. Entity beans are made afresh
 * for each call and never get unsetEntityContext, so the context that the shared persistence
 * manager holds stays set.
 */
class BeanHandler implements InvocationHandler {
	private final Class<?> homeType;
	private final Class<?> localType;
	private final Class<?> beanType;
	private final boolean entity;
	private final String principal;
	private Object home;
	private Object local;
	private Object key;
	private Object bean;

	BeanHandler(Class<?> homeType, Class<?> localType, Class<?> beanType, boolean entity) {
		this(homeType, localType, beanType, entity, null);
	}

	private BeanHandler(Class<?> homeType, Class<?> localType, Class<?> beanType, boolean entity, String principal) {
		this.homeType = homeType;
		this.localType = localType;
		this.beanType = beanType;
		this.entity = entity;
		this.principal = principal;
	}

	/**
	 * A home whose calls, and those of its locals, are made as principal (null: as the caller).
	 */
	Object home(String principal) {
		BeanHandler h = new BeanHandler(homeType, localType, beanType, entity, principal);
		h.home = Proxy.newProxyInstance(homeType.getClassLoader(), new Class<?>[] {homeType}, h);
		return h.home;
	}

	private Object local(Object key, Object bean) {
		BeanHandler h = new BeanHandler(homeType, localType, beanType, entity, principal);
		h.home = home;
		h.key = key;
		h.bean = bean;
		h.local = Proxy.newProxyInstance(localType.getClassLoader(), new Class<?>[] {localType}, h);
		return h.local;
	}

	@Override
	public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
		switch (method.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return (local == null ? homeType : localType).getSimpleName() + (key != null ? key : "");
		}
		if (local != null) {
			switch (method.getName()) {
			case "getEJBLocalHome":
				return home;
			case "getPrimaryKey":
				if (!entity)
					throw new EJBException("a session bean has no primary key");
				return key;
			case "isIdentical":
				return isIdentical(args[0]);
			}
		}
		return Container.run(principal, new Container.Work() {
			@Override
			public Object run() throws Throwable {
				return local == null ? homeCall(method, args) : localCall(method, args);
			}
		});
	}

	private boolean isIdentical(Object other) {
		if (other == local)
			return true;
		// Locals of one stateless session home count as identical here only when they are the same
		// proxy, unlike EJB 2.1, where all session objects of one stateless home are identical.
		if (!entity || other == null || !Proxy.isProxyClass(other.getClass()))
			return false;
		InvocationHandler h = Proxy.getInvocationHandler(other);
		return h instanceof BeanHandler && ((BeanHandler) h).beanType == beanType && key.equals(((BeanHandler) h).key);
	}

	private Object homeCall(Method method, Object[] args) throws Throwable {
		String name = method.getName();
		Class<?>[] types = method.getParameterTypes();
		if (name.equals("remove")) {
			if (!entity)
				throw new RemoveException("a session bean has no primary key");
			entityBean(args[0]).ejbRemove();
			return null;
		}
		String ejbName = "ejb" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		if (!entity) {
			SessionBean b = (SessionBean) beanType.getDeclaredConstructor().newInstance();
			b.setSessionContext(new BeanContext(home, null).proxy(SessionContext.class));
			call(b, ejbName, types, args);
			return local(null, b);
		}
		BeanContext context = new BeanContext(home, null);
		EntityBean b = (EntityBean) beanType.getDeclaredConstructor().newInstance();
		b.setEntityContext(context.proxy(EntityContext.class));
		Object result = call(b, ejbName, types, args);
		if (name.startsWith("create")) {
			context.key = result;
			call(b, "ejbPost" + ejbName.substring("ejb".length()), types, args);
			return local(result, null);
		}
		if (!(result instanceof Collection))
			return local(result, null);
		List<Object> locals = new ArrayList<>();
		for (Object k: (Collection<?>) result)
			locals.add(local(k, null));
		return locals;
	}

	private Object localCall(Method method, Object[] args) throws Throwable {
		boolean remove = method.getName().equals("remove");
		if (!entity) {
			if (remove) {
				((SessionBean) bean).ejbRemove();
				return null;
			}
			// Each call on this local runs on the one bean instance that its create made, where a
			// real container may hand the call to any pooled instance.
			return call(bean, method.getName(), method.getParameterTypes(), args);
		}
		EntityBean b = entityBean(key);
		if (remove) {
			b.ejbRemove();
			return null;
		}
		b.ejbLoad();
		Object result = call(b, method.getName(), method.getParameterTypes(), args);
		b.ejbStore();
		return result;
	}

	private EntityBean entityBean(Object key) throws Exception {
		EntityBean b = (EntityBean) beanType.getDeclaredConstructor().newInstance();
		b.setEntityContext(new BeanContext(home, key).proxy(EntityContext.class));
		return b;
	}

	private static Object call(Object target, String name, Class<?>[] types, Object[] args) throws Throwable {
		try {
			return target.getClass().getMethod(name, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			// A runtime exception from the bean reaches the caller unwrapped, unlike EJB 2.1,
			// which gives a local client an EJBException for such system exceptions.
			throw e.getCause();
		}
	}
}
