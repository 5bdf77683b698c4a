package com.albelor.cloud.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition on a property: its name and values. The persistence manager and AWS requests
 * take it; a null value asks for a property that is null.
 */
public class Filter implements Serializable {
	private static final long serialVersionUID = -3296018311727233924L;

	private String name;
	private List<String> values = new ArrayList<>();

	public Filter() {
	}

	public Filter(String name, String... values) {
		this.name = name;
		this.values.addAll(Arrays.asList(values));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}
}
