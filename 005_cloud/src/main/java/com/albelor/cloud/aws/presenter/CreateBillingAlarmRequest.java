package com.albelor.cloud.aws.presenter;

/**
 * What a new billing alarm is made of.
 */
public class CreateBillingAlarmRequest {
}
