/*
 * Default marshaller: turns an object into parameters by passing each of its public fields to
 * ParamAnnotations.
 */
package com.albelor.cloud.cloudn.rest.api;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

import com.albelor.cloud.cloudn.rest.api.MarshalParam.marshaller;
import com.albelor.cloud.cloudn.rest.api.ParamHolder.Param;

public class RestParamMarshaller implements marshaller {

	@Override
	@NonNull
	public Collection<Param> marshal(Object value) {
		List<Param> restParams = new ArrayList<Param>();
		// getFields returns only public fields, inherited ones included, so private fields never
		// become parameters.
		Field[] fs = value.getClass().getFields();
		for (Field f : fs) {
			restParams.addAll(ParamAnnotations.makeRestParamsFromField(f, value));
		}
		return restParams;
	}

}
