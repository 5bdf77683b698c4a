package com.albelor.cloud.validation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class whose validator checks the whole entity after its properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomEntityValidation {
	/** The validator. */
	Class<? extends com.albelor.cloud.validation.CustomEntityValidator> value();
}
