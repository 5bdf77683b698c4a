package com.albelor.cloud.aws.resources;

import java.io.Serializable;

/**
 * A name and value tag of a cloud resource.
 */
public class Tag implements Serializable {
	private static final long serialVersionUID = 2994431745383620437L;
	public String name;
	public String value;
}
