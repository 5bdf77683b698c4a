/*
 * Base type for cloud requests: each subclass runs one query with a given user and returns a
 * CloudResult subtype.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;

public abstract class CloudRequest {
	/**
	 * 指定ユーザーでリクエストを実行する
	 * 
	 * @throws CloudManagerFault 
	 */
	public abstract CloudResult execute(CloudUser user) throws CloudManagerFault;
}
