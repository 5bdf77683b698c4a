/*
 * Declares a class whose body is empty, so it adds no behaviour.
 */
package com.albelor.cloud.cloudn.util;

public class SecurityGroupUtil {
}
