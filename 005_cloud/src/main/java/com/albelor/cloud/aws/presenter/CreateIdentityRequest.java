package com.albelor.cloud.aws.presenter;

/**
 * What a new child identity is made of. Plain public fields, like ModifyIdentityRequest.
 */
public class CreateIdentityRequest {

	public String name;

	public String id;

	public String description;

	public AccessKey key;

	public String hinemosUserId;
}
