package com.albelor.cloud.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A text of at most max characters (null passes).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Size {
	/** The element id that a fault names; empty: "bean.property" (e.g. "cloudUser.userId") or "method.parameter". */
	String elementId() default "";
	/** The maximum length. */
	int max();
}
