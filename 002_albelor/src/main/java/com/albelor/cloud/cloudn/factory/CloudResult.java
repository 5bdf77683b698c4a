package com.albelor.cloud.cloudn.factory;

/**
 * <p>
 * Cloudn RESTful API実行のベースクラス。
 * </p>
 *
 *
 */
public class CloudResult {
}
