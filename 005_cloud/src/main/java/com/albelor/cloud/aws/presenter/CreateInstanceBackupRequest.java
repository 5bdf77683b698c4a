package com.albelor.cloud.aws.presenter;

/**
 * What a new instance backup is made of.
 */
public class CreateInstanceBackupRequest {
}
