package com.albelor.cloud.bean;

import java.io.Serializable;

/**
 * A tag (name and value) of an instance or a storage.
 */
public class Tag implements Serializable {
	private static final long serialVersionUID = 5311052981452385034L;

	private String name;
	private String value;

	public Tag() {
	}

	public Tag(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
