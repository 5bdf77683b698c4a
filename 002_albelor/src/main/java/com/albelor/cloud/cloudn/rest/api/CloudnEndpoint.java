/*
 * Supplies the endpoint URL that proxy-generated API requests are sent to.
 */
package com.albelor.cloud.cloudn.rest.api;

public interface CloudnEndpoint {

	void setEndpoint(String endpoint);
}
