package com.albelor.cloud.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A number not below min (null passes).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface DoubleRange {
	/** The element id that a fault names; empty: "bean.property" (e.g. "cloudUser.userId") or "method.parameter". */
	String elementId() default "";
	/** The smallest allowed value. */
	double min();
}
