/*
 * Builds dynamic proxies for CloudnEndpoint subinterfaces. Calling setEndpoint on a proxy only
 * stores the URL, and it must come before any other call. Every other method becomes a signed GET
 * request whose command is the method name. Its parameters come from apikey plus the annotated
 * arguments read by ParamAnnotations. The JSON reply is read into the method's return type. 4xx
 * replies become exceptions through an ErrorUnmarshaller.
 */
package com.albelor.cloud.cloudn.rest.api;

import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.cloudn.rest.CloudnResponse;
import com.google.common.base.Preconditions;
import com.google.common.reflect.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.jackson.JacksonFeature;

public class RestApplicationBuilder {

	/**
	 * Only apikey and command are used here; ParamHolder writes the expires, signatureVersion and
	 * signature names as its own literals.
	 */
	public static final String COMMON_PARAM_API_KEY = "apikey";
	public static final String COMMON_PARAM_COMMAND = "command";
	public static final String COMMON_PARAM_SIGNAURE = "signature";
	public static final String COMMON_PARAM_RESPONSE = "response";
	public static final String COMMON_PARAM_EXPIRES = "expires";
	public static final String COMMON_PARAM_SIGNATURE_VERSION = "signatureVersion"; 

	private static class RestApplicationInvoker implements InvocationHandler {

		private static Method getSetEndpointMethod() {
			try {
				return CloudnEndpoint.class.getMethod("setEndpoint", String.class);
			} catch (NoSuchMethodException | SecurityException e) {
				throw new InternalManagerError(e);
			}
		}

		/**
		 * Resolved once, so invoke can tell setEndpoint apart by Method equality.
		 */
		public static Method setEndpoint = getSetEndpointMethod();
		private @Nullable String endpointUrl;
		/**
		 * One client is shared by every proxy; only the endpoint and keys belong to each invoker.
		 */
		private static JerseyClient client = JerseyClientBuilder.createClient().register(JacksonFeature.class);
		private String accessKey;
		private String secretKey;
		private ErrorUnmarshaller emarshaller;

		public RestApplicationInvoker(String accessKey, String secretKey, ErrorUnmarshaller emarshaller) {
			Preconditions.checkNotNull(accessKey);
			Preconditions.checkNotNull(secretKey);
			this.accessKey = accessKey;
			this.secretKey = secretKey;
			this.emarshaller = emarshaller;
		}

		@Override
		@NonNullByDefault(false)
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Preconditions.checkNotNull(proxy);
			Preconditions.checkNotNull(method);

			if (setEndpoint.equals(method)) {
				// A reflective call with no arguments passes null, so this guards the args[0]
				// read; a null URL argument also fails there with a NullPointerException.
				if (args == null) {
					throw new NullPointerException();
				}
				setEndpointUrl(args[0].toString());
				return null;
			}
			String endpointUrl = getEndpointUrl();
			if (endpointUrl == null) {
				throw CloudnRestfulApplicationError.Endpoint_Unset.exception();
			}
			// The order of pairs does not matter, because ParamHolder sorts them before signing.
			ParamHolder params = 
					ParamHolder.create()
					.with(COMMON_PARAM_API_KEY, accessKey)
					.with(COMMON_PARAM_COMMAND, method.getName())
					.withs(ParamAnnotations.makeRestParams(method, args));
			String requestURL = params
					.toRequest(endpointUrl, secretKey);

			try {
				Invocation.Builder builder = client.target(requestURL).request(MediaType.APPLICATION_JSON_TYPE);
				// JAX-RS throws on a non-2xx status. Only ClientErrorException (4xx) is caught, so
				// other failures propagate unchanged.
				return builder.get(method.getReturnType());
			} catch (ClientErrorException e) {
				// The unmarshaller is called only when a body exists; otherwise only the exception
				// message is kept.
				if (e.getResponse().hasEntity()) {
					ErrorUnmarshaller.Error erorr = emarshaller.unmarshal(method, e.getResponse());
					throw CloudnRestfulApplicationError.Request_ProcessingError.restRequestException(e.getResponse().getStatusInfo().getStatusCode(), erorr.getDetailCode(), requestURL, erorr.getReason(), e);
				} else {
					throw CloudnRestfulApplicationError.Request_ProcessingError.exceptionException(e.getMessage(), e);
				}
			}

		}

		@Nullable
		private String getEndpointUrl() {
			return endpointUrl;
		}

		private void setEndpointUrl(@Nullable String endpointUrl) {
			this.endpointUrl = endpointUrl;
		}

	}

	public static <T extends CloudnEndpoint> T buildRestApplicationProxy(Class<T> interfaceClass, String accessKey,
			String secretKey, ErrorUnmarshaller emarshaller) {
		Preconditions.checkNotNull(interfaceClass);
		Preconditions.checkNotNull(accessKey);
		Preconditions.checkNotNull(secretKey);
		// Each proxy gets its own invoker, so endpoints set on different proxies do not affect
		// each other.
		return Reflection.newProxy(interfaceClass, new RestApplicationInvoker(accessKey, secretKey, emarshaller));
	}
	
	public static <T extends CloudnEndpoint> T buildRestApplicationProxy(Class<T> interfaceClass, String accessKey,
			String secretKey) {
		// Uses a default unmarshaller that reads the error body as the method's return type.
		return buildRestApplicationProxy(interfaceClass, accessKey, secretKey, new ErrorUnmarshaller() {
			
			@Override
			public Error unmarshal(Method method, Response resp) throws RestfulApplicationException {
				try {
					if (!resp.hasEntity())
						return new Error(null, resp.getStatusInfo().getReasonPhrase());
					// The cast requires the return type to be a CloudnResponse. Any failure here,
					// including a ClassCastException, becomes an InternalManagerError.
					CloudnResponse response = (CloudnResponse)resp.readEntity(method.getReturnType());
					return new Error(Integer.toString(response.cserrorcode), response.errortext);
				} catch (Exception e) {
					throw new InternalManagerError(e);
				}
			}
		});
	}
}
