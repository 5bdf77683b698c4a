/*
 * Base type for a request that runs against the Cloudn RESTful API with a credential and returns a
 * CloudResult.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IResourceManagement;

/**
 * <p>
 * Cloudn RESTful API実行のベースクラス。
 * </p>
 *
 *
 */
public abstract class CloudRequest  {
    public abstract CloudResult execute(IResourceManagement.ICredential credential) throws CloudManagerFault;
}
