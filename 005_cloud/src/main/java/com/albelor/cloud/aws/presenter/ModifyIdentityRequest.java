/*
 * Plain holder with public fields for a name, an AccessKey, a description and a user id.
 */
package com.albelor.cloud.aws.presenter;

public class ModifyIdentityRequest {

	public String name;

	public AccessKey key;

	public String description;

	public String hinemosUserId;
}
