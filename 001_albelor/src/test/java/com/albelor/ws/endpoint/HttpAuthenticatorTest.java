/*
 * Checks HttpAuthenticator.authCheck and getAccount against a user written directly into the
 * access tables before each test. addUser stores the password as the hex SHA-256 of its UTF-8
 * bytes, so the authenticator has to accept that stored form. call builds a WebServiceContext from
 * two dynamic proxies over a plain map, so no web container is needed. The test expects
 * InvalidUserPass for a wrong password, an unknown user and a missing header, and InvalidRole when
 * a required role is not granted.
 */
package com.albelor.ws.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.junit.Before;
import org.junit.Test;

/**
 * HTTP Basic credentials of a call against the manager user "test-alice" (password "pw", role
 * CloudManagementRead) in the database of the settings.
 */
public class HttpAuthenticatorTest {

	@Before
	public void addUser() throws Exception {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			// Each row holds the SQL first and then its parameters in order. The delete runs
			// first, so the insert does not meet an existing row for test-alice.
			for (String[] sql : new String[][] {{"DELETE FROM access_user WHERE user_id = ?", "test-alice"},
					{"INSERT INTO access_user (user_id, password) VALUES (?, encode(sha256(convert_to(?, 'UTF8')), 'hex'))", "test-alice", "pw"},
					{"INSERT INTO access_user_role (user_id, role_id) VALUES (?, ?)", "test-alice", "CloudManagementRead"}}) {
				try (PreparedStatement stmt = conn.prepareStatement(sql[0])) {
					// Parameters start at sql[1], which matches JDBC's 1-based parameter index.
					for (int i = 1; i < sql.length; i++) {
						stmt.setString(i, sql[i]);
					}
					stmt.executeUpdate();
				}
			}
		}
	}

	@Test
	public void userWithPasswordAndRolePassesAndOthersAreRefused() throws Exception {
		// The roles the call requires; test-alice holds exactly this one.
		ArrayList<String> read = new ArrayList<String>(Arrays.asList("CloudManagementRead"));
		HttpAuthenticator.authCheck(call("test-alice:pw"), read);
		assertEquals("test-alice", HttpAuthenticator.getAccount(call("test-alice:pw")));

		// A wrong password, an unknown user and no Authorization header at all each end in
		// InvalidUserPass.
		for (WebServiceContext refused : new WebServiceContext[] {call("test-alice:wrong"), call("test-bob:pw"), call(null)}) {
			try {
				HttpAuthenticator.authCheck(refused, read);
				fail();
			} catch (InvalidUserPass e) {
			}
		}
		try {
			// Adding a role the user lacks turns a valid login into InvalidRole, so every listed
			// role must be held.
			HttpAuthenticator.authCheck(call("test-alice:pw"), new ArrayList<String>(Arrays.asList("CloudManagementRead", "CloudManagementWrite")));
			fail();
		} catch (InvalidRole e) {
		}
	}

	/**
	 * A call's context whose request headers hold these Basic credentials, or none for null.
	 */
	private static WebServiceContext call(String userPass) {
		final Map<String, Object> messageContext = new HashMap<String, Object>();
		// Headers map a name to a list of values, as JAX-WS request headers do; null gives an
		// empty map with no Authorization entry.
		messageContext.put(MessageContext.HTTP_REQUEST_HEADERS, userPass == null ? Collections.emptyMap()
				: Collections.singletonMap("Authorization", Collections.singletonList(
						"Basic " + DatatypeConverter.printBase64Binary(userPass.getBytes(StandardCharsets.UTF_8)))));
		// MessageContext extends Map<String, Object>, so every call on this proxy is forwarded to
		// the HashMap that holds the headers.
		final Object mc = Proxy.newProxyInstance(MessageContext.class.getClassLoader(), new Class<?>[] {MessageContext.class},
				new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				return method.invoke(messageContext, args);
			}
		});
		// Every method of this proxy returns the message context, which covers getMessageContext,
		// the only call the authenticator is expected to make.
		return (WebServiceContext) Proxy.newProxyInstance(WebServiceContext.class.getClassLoader(), new Class<?>[] {WebServiceContext.class},
				new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				return mc;
			}
		});
	}
}
