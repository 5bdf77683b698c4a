/*
 * Holds the filters for listing OS types, with page and pagesize kept as strings.
 */
package com.albelor.cloud.cloudn.rest;

import com.albelor.cloud.cloudn.rest.api.MarshalParam;
import com.google.common.base.Preconditions;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@MarshalParam
@NonNullByDefault(false)
public class ListOsTypesRequest extends RestApplicationRequest {
	


	public String description;
	
	public String id;
	
	public String keyword;

	public String oscategoryid;

	public String page;

	public String pagesize;

	/**
	 * Guava's checkNotNull throws NullPointerException on null before the field is assigned; the
	 * other fields have no setters and are assigned directly.
	 */
	public ListOsTypesRequest withId(final @NonNull String id){ Preconditions.checkNotNull(id); this.id = id;return this;}

	
	
	
}
