package com.albelor.cloud.validation;

/**
 * A check of a whole entity, named by @CustomEntityValidation on its class and run after the
 * checks of its properties.
 */
public interface CustomEntityValidator<T> {
	void validate(T entity, String group, EntityValidator.EntityContext context) throws ValidationFault;
}
