package com.albelor.cloud.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An identifier: not null, 1 to max characters, each an ASCII letter, a digit, '.', '_' or '-'.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Identity {
	/** The element id that a fault names; empty: "bean.property" (e.g. "cloudUser.userId") or "method.parameter". */
	String elementId() default "";
	/** The maximum length. */
	int max() default 64;
	/** The validation groups (e.g. "creation") in which the check runs; empty: in every group. */
	String[] groups() default {};
}
