package com.albelor.cloud.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an entity bean class to its table. Not inherited: the persistence manager climbs from the
 * BMP class to the abstract bean that carries this annotation and its @Column getters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String tableName();

	/** The primary key class: a public no-argument constructor and a public field per key property. */
	Class<?> pkType();
}
