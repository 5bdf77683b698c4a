package com.albelor.cloud.aws.presenter;

/**
 * The IP permission to authorize on a security group.
 */
public class AuthorizeIpPermissionRequest {
}
