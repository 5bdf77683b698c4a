package com.albelor.cloud.aws.presenter;

/**
 * What a new or restored storage is made of.
 */
public class CreateStorageRequest {
}
