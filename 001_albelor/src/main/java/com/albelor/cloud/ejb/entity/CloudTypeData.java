/*
 * Serializable holder of a cloud type's id, name and description, with a field-by-field copy
 * constructor; getPrimaryKey builds a new CloudTypePK from the id alone.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

/**
 * CloudType data holder for Session Bean.
 */
public class CloudTypeData implements Serializable {
	private static final long serialVersionUID = 2046412911716457811L;

	private String id;
	private String name;
	private String description;

	public CloudTypeData() {
	}

	public CloudTypeData(CloudTypeData otherData) {
		setId(otherData.getId());
		setName(otherData.getName());
		setDescription(otherData.getDescription());
	}

	/**
	 * Built afresh on each call from the current id; a null id yields a key holding null.
	 */
	public CloudTypePK getPrimaryKey() {
		return new CloudTypePK(getId());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
