/*
 * Bean over one CloudTypeData row that exposes the row's id and name as cloudId and cloudName,
 * plus a description; all three getters are marked ReadOnly. getTableData returns the wrapped row
 * itself.
 */
package com.albelor.cloud.bean;

import com.albelor.cloud.ejb.entity.CloudTypeData;
import com.albelor.cloud.validation.annotation.ReadOnly;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

public class CloudType implements Serializable {
	private static final long serialVersionUID = -2147835401052595306L;

	private CloudTypeData tableData;
	
	public CloudType() {
		tableData = new CloudTypeData();
	}
	
	public CloudType(CloudTypeData tableData) {
		this.tableData = new CloudTypeData(tableData);
	}

	/**
	 * Reads the row's id field under the cloudId name; setCloudId writes the same field.
	 */
	@ReadOnly
	public String getCloudId() {
		return tableData.getId();
	}

	public void setCloudId(String cloudId) {
		tableData.setId(cloudId);
	}

	/**
	 * Reads the row's name field; setCloudName writes it back.
	 */
	@ReadOnly
	public String getCloudName() {
		return tableData.getName();
	}
	
	public void setCloudName(String cloudName) {
		tableData.setName(cloudName);
	}

	@ReadOnly
	public String getDescription() {
		return tableData.getDescription();
	}
	
	public void setDescription(String description) {
		tableData.setDescription(description);
	}
	
	@XmlTransient
	public CloudTypeData getTableData() {
		return tableData;
	}
}
