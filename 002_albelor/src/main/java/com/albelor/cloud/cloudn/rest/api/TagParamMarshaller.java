/*
 * Marshaller that expands a list of RTag values into indexed key and value parameters.
 */
package com.albelor.cloud.cloudn.rest.api;

import com.albelor.cloud.cloudn.rest.RTag;
import com.albelor.cloud.cloudn.rest.api.MarshalParam.marshaller;
import com.albelor.cloud.cloudn.rest.api.ParamHolder.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public class TagParamMarshaller implements marshaller {

	@SuppressWarnings("unchecked")
	@Override
	@NonNull
	public Collection<Param> marshal(Object value) {
		List<RTag> tags = (List<RTag>)value;
		List<Param> restParams = new ArrayList<>();
		// Two tags give tags[0].key, tags[0].value, tags[1].key and tags[1].value. A null key or
		// value fails in Param's null check.
		for (int i=0; i < tags.size(); i++) {
			RTag t = tags.get(i);
			restParams.add(Param.build("tags["+i+"].key", t.key));
			restParams.add(Param.build("tags["+i+"].value", t.value));
		}
		return restParams;
	}
}
