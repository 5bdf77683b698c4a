package com.albelor.cloud.aws.presenter;

/**
 * What a new security group is made of.
 */
public class CreateSecurityGroupRequest {
}
