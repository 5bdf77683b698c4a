package com.albelor.cloud.aws.presenter;

/**
 * What a new storage backup is made of.
 */
public class CreateStorageBackupRequest {
}
