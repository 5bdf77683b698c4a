/*
 * Turns a failed HTTP response for an API method into an Error holding a detail code and a reason,
 * which RestApplicationBuilder puts into the exception it throws.
 */
package com.albelor.cloud.cloudn.rest.api;

import java.lang.reflect.Method;

import javax.ws.rs.core.Response;

public interface ErrorUnmarshaller {

	Error unmarshal(Method method, Response response) throws RestfulApplicationException;

	class Error {

		private String detailCode;
		private String reason;

		public Error(String detailCode, String reason) {
			this.detailCode = detailCode;
			this.reason = reason;
		}

		public String getDetailCode() {
			return detailCode;
		}

		public String getReason() {
			return reason;
		}
	}

}
