package com.albelor.ws.endpoint;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.bind.DatatypeConverter;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.jnp.interfaces.NamingContext;

/**
 * Checks the HTTP Basic credentials of a web-service call against the manager users: access_user
 * holds each user's password as a SHA-256 hex digest, access_user_role the roles granted.
 */
public class HttpAuthenticator {

	/**
	 * The caller must be a manager user with the right password and hold every role demanded.
	 * @throws InvalidUserPass no credentials, an unknown user or a wrong password
	 * @throws InvalidRole a demanded role is not granted to the user
	 */
	public static void authCheck(WebServiceContext wsctx, ArrayList<String> roles)
			throws InvalidUserPass, InvalidRole, HinemosUnknown {
		String[] credentials = getCredentials(wsctx);
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement user = conn.prepareStatement("SELECT password FROM access_user WHERE user_id = ?");
				PreparedStatement role = conn.prepareStatement("SELECT role_id FROM access_user_role WHERE user_id = ?")) {
			user.setString(1, credentials[0]);
			ResultSet rs = user.executeQuery();
			if (!rs.next() || !rs.getString(1).equals(hash(credentials[1]))) {
				throw new InvalidUserPass("Invalid user or password : " + credentials[0]);
			}
			role.setString(1, credentials[0]);
			rs = role.executeQuery();
			Set<String> granted = new HashSet<String>();
			while (rs.next()) {
				granted.add(rs.getString(1));
			}
			for (String demanded : roles) {
				if (!granted.contains(demanded)) {
					throw new InvalidRole("User " + credentials[0] + " has no role " + demanded);
				}
			}
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * The user name of the call's credentials.
	 */
	public static String getAccount(WebServiceContext wsctx) throws InvalidUserPass {
		return getCredentials(wsctx)[0];
	}

	/**
	 * A naming context of the manager's naming service under which looked-up beans run as the
	 * given user.
	 */
	public static NamingContext getContext(String account) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.SECURITY_PRINCIPAL, account);
		return new NamingContext(env, null, NamingContext.localServer);
	}

	/**
	 * User name and password from the "Authorization: Basic" request header.
	 */
	private static String[] getCredentials(WebServiceContext wsctx) throws InvalidUserPass {
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) wsctx.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
		List<String> authorization = headers == null ? null : headers.get("Authorization");
		if (authorization == null || authorization.isEmpty() || !authorization.get(0).startsWith("Basic ")) {
			throw new InvalidUserPass("No credentials");
		}
		String userPass = new String(DatatypeConverter.parseBase64Binary(authorization.get(0).substring(6).trim()), StandardCharsets.UTF_8);
		int colon = userPass.indexOf(':');
		if (colon < 0) {
			throw new InvalidUserPass("No credentials");
		}
		return new String[] {userPass.substring(0, colon), userPass.substring(colon + 1)};
	}

	private static String hash(String password) throws HinemosUnknown {
		try {
			return DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256")
					.digest(password.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new HinemosUnknown(e);
		}
	}
}
