/*
 * Names the marshaller class that converts a type, field or parameter into request parameters.
 * Runtime retention lets reflection read it.
 */
package com.albelor.cloud.cloudn.rest.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;

import com.albelor.cloud.cloudn.rest.api.ParamHolder.Param;

/** 型、Field、Parameter に指定することが出来る。
 * Rest API のパラメータを組み立てる際に、ここで指定したマーシャラーが利用される。
 * 指定しない場合は RestParamMarshaller が利用される。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER})
public @interface MarshalParam {
	
	Class<? extends marshaller> value() default RestParamMarshaller.class;

	// Each implementation turns one annotated value into zero or more name/value parameters;
	// RestParamMarshaller and TagParamMarshaller implement it.
	public interface marshaller {

		Collection<Param> marshal(Object elem);
	}

}
