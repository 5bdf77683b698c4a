package com.albelor.cloud.cloudn.rest.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Parameter と Field に指定することが出来る。
 * name には Rest API のパラメータの名前を指定する。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface DirectParam {

	// The request parameter name as sent. RUNTIME retention is what lets reflection read it while
	// the request is being built.
	String name();
}
