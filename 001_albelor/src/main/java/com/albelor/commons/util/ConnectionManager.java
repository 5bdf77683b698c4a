package com.albelor.commons.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.albelor.cloud.common.util.CloudPropertyConstants;

/**
 * Hands out the JDBC connections of the manager's database (settings jdbc_url, jdbc_user,
 * jdbc_password). Inside a transaction (begin .. end) every caller on the thread gets the
 * transaction's connection, and closing it leaves it open until the transaction ends.
 */
public class ConnectionManager {
	private static final ConnectionManager connectionManager = new ConnectionManager();

	private final ThreadLocal<Connection> transaction = new ThreadLocal<Connection>();

	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public Connection getConnection() throws SQLException {
		final Connection conn = transaction.get();
		if (conn == null)
			return open();
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if ("close".equals(method.getName()))
					return null;
				try {
					return method.invoke(conn, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	/**
	 * Starts a transaction on this thread unless one is running.
	 * @return true when it started one, which the caller then ends.
	 */
	public boolean begin() throws SQLException {
		if (transaction.get() != null)
			return false;
		Connection conn = open();
		conn.setAutoCommit(false);
		transaction.set(conn);
		return true;
	}

	/**
	 * Commits or rolls back the transaction of this thread and closes its connection.
	 */
	public void end(boolean commit) throws SQLException {
		Connection conn = transaction.get();
		transaction.remove();
		try {
			if (commit)
				conn.commit();
			else
				conn.rollback();
		} finally {
			conn.close();
		}
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(CloudPropertyConstants.jdbc_url.value(),
				CloudPropertyConstants.jdbc_user.value(), CloudPropertyConstants.jdbc_password.value());
	}
}
