package com.albelor.repository.bean;

/**
 * A facility of the repository: a scope (type 0) or a node (type 1); the top of a facility tree
 * is of type 2 and stands for no facility.
 */
public class FacilityInfo {
	private String facilityId;
	private String facilityName;
	private Integer facilityType;
	private String description;

	public String getFacilityId() {
		return facilityId;
	}
	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}
	public String getFacilityName() {
		return facilityName;
	}
	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}
	public Integer getFacilityType() {
		return facilityType;
	}
	public void setFacilityType(Integer facilityType) {
		this.facilityType = facilityType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
