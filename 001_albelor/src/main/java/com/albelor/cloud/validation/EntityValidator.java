package com.albelor.cloud.validation;

/**
 * Validation of an entity (a bean passed to the web service) by the annotations on its getters.
 */
public interface EntityValidator {

	/**
	 * What a custom validator sees of the validation under way.
	 */
	public interface EntityContext {
		/**
		 * The checks of the property propName of the entity.
		 */
		PropValidatorInfo getPropValidator(String propName);
	}

	/**
	 * The checks of one property.
	 */
	public interface PropValidatorInfo {
		/**
		 * The element id that a fault on this property names.
		 */
		String elementId();
	}
}
