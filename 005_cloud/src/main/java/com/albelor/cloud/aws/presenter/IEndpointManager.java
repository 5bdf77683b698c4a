/*
 * Gives the account name and a typed endpoint object looked up by its class.
 */
package com.albelor.cloud.aws.presenter;

public interface IEndpointManager {
    public String getAccountName();
    public <T> T getEndpoint(Class<T> type);
}
