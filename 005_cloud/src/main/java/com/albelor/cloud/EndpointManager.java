package com.albelor.cloud;

import com.albelor.cloud.aws.presenter.CloudModelException;
import com.albelor.cloud.aws.presenter.IEndpointManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

/**
 * The manager's web service as the client settings name it: url (the manager's ws_address), user
 * and password. The settings file is the one the system property albelor.client.settings names,
 * else the class path resource client.properties.
 */
public class EndpointManager implements IEndpointManager {
	private final String url;
	private final String user;
	private final String password;
	private final Map<Class<?>, Service> services = new HashMap<>();

	public EndpointManager(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public static EndpointManager load() {
		Properties settings = new Properties();
		String path = System.getProperty("albelor.client.settings");
		try (InputStream in = path != null ? new FileInputStream(path) : EndpointManager.class.getResourceAsStream("/client.properties")) {
			settings.load(in);
		} catch (Exception e) {
			throw new CloudModelException("failed to read the client settings.", e);
		}
		return new EndpointManager(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
	}

	@Override
	public String getAccountName() {
		return user;
	}

	/**
	 * A port of the service whose interface is type (CloudEndpoint or RepositoryEndpoint),
	 * published at url + its simple name, logging in with the user and password (HTTP Basic).
	 */
	@Override
	public synchronized <T> T getEndpoint(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			try {
				service = Service.create(new URL(url + type.getSimpleName() + "?wsdl"),
						new QName(type.getAnnotation(WebService.class).targetNamespace(), type.getSimpleName() + "Service"));
			} catch (Exception e) {
				throw new CloudModelException(e);
			}
			services.put(type, service);
		}
		T port = service.getPort(type);
		((BindingProvider) port).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, user);
		((BindingProvider) port).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
		return port;
	}
}
