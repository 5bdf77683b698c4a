/*
 * Carries the fifteen values of a cloud template between the entity bean and its callers as a
 * plain serializable object with a getter and setter for each field. Both non-default constructors
 * fill the fields through the setters, one from individual arguments and one by copying another
 * instance. getPrimaryKey combines templateId and cloudAccountId into a fresh key. equals and
 * hashCode compare and hash every field, so two holders with the same key but a different name are
 * not equal. toString renders all fields in declaration order.
 */
package com.albelor.cloud.ejb.entity;

/**
 * CloudTemplate data holder for Session Bean.
 *
 */
public class CloudTemplateData implements java.io.Serializable{

	/**
	 * Together with cloudAccountId, this forms the primary key returned by getPrimaryKey.
	 */
	private String templateId;
	private String templateName;
	private String cloudId;
	/**
	 * Second part of the primary key; see getPrimaryKey.
	 */
	private String cloudAccountId;
	private String cloudUserId;
	private String imageId;
	private String jobUnitId;
	private String launchJobId;
	private String startJobId;
	private String stopJobId;
	private String region;
	/**
	 * Dates are stored as given, not copied, so mutating the Date after setRegDate changes this
	 * holder too.
	 */
	private java.util.Date regDate;
	private java.util.Date updateDate;
	private String regUser;
	private String updateUser;
	
	/**
	 * Leaves every field null; callers fill them in through the setters.
	 */
	public CloudTemplateData() {
	}

	/**
	* @param templateId
	* @param templateName
	* @param cloudId
	* @param cloudAccountId
	* @param cloudUserId
	* @param imageId
	* @param jobUnitId
	* @param launchJobId
	* @param startJobId
	* @param stopJobId
	* @param region
	* @param regDate
	* @param updateDate
	* @param regUser
	* @param updateUser
	*/
	public CloudTemplateData(
	 String templateId,String templateName,String cloudId,String cloudAccountId,
	 String cloudUserId,String imageId,String jobUnitId,String launchJobId,
	 String startJobId,String stopJobId,String region,java.util.Date regDate,
	 java.util.Date updateDate,String regUser,String updateUser) {
			// Argument order matters here. All but the two dates are Strings, so swapping two
			// adjacent String arguments compiles and silently stores them in the wrong fields.
			setTemplateId(templateId);
			setTemplateName(templateName);
			setCloudId(cloudId);
			setCloudAccountId(cloudAccountId);
			setCloudUserId(cloudUserId);
			setImageId(imageId);
			setJobUnitId(jobUnitId);
			setLaunchJobId(launchJobId);
			setStartJobId(startJobId);
			setStopJobId(stopJobId);
			setRegion(region);
			setRegDate(regDate);
			setUpdateDate(updateDate);
			setRegUser(regUser);
			setUpdateUser(updateUser);
	}

	/**
	* @param otherData
	*/
	public CloudTemplateData(CloudTemplateData otherData) {
		// Copies field by field. Strings are immutable, but the two Date objects become shared
		// with otherData, and a null otherData throws NullPointerException.
		setTemplateId(otherData.getTemplateId());
		setTemplateName(otherData.getTemplateName());
		setCloudId(otherData.getCloudId());
		setCloudAccountId(otherData.getCloudAccountId());
		setCloudUserId(otherData.getCloudUserId());
		setImageId(otherData.getImageId());
		setJobUnitId(otherData.getJobUnitId());
		setLaunchJobId(otherData.getLaunchJobId());
		setStartJobId(otherData.getStartJobId());
		setStopJobId(otherData.getStopJobId());
		setRegion(otherData.getRegion());
		setRegDate(otherData.getRegDate());
		setUpdateDate(otherData.getUpdateDate());
		setRegUser(otherData.getRegUser());
		setUpdateUser(otherData.getUpdateUser());
	}

	public CloudTemplatePK getPrimaryKey() {
		// A new key is built on each call, so it follows later changes to templateId or
		// cloudAccountId; null parts stay null.
		CloudTemplatePK pk = new CloudTemplatePK(getTemplateId(), getCloudAccountId());
		return pk;
	}

	public String getTemplateId() {
		return this.templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getCloudId() {
		return this.cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudAccountId() {
		return this.cloudAccountId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	public String getCloudUserId() {
		return this.cloudUserId;
	}

	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	public String getImageId() {
		return this.imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getJobUnitId() {
		return this.jobUnitId;
	}

	public void setJobUnitId(String jobUnitId) {
		this.jobUnitId = jobUnitId;
	}

	public String getLaunchJobId() {
		return this.launchJobId;
	}

	public void setLaunchJobId(String launchJobId) {
		this.launchJobId = launchJobId;
	}

	public String getStartJobId() {
		return this.startJobId;
	}

	public void setStartJobId(String startJobId) {
		this.startJobId = startJobId;
	}

	public String getStopJobId() {
		return this.stopJobId;
	}

	public void setStopJobId(String stopJobId) {
		this.stopJobId = stopJobId;
	}

	public String getRegion() {
		return this.region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public java.util.Date getRegDate() {
		return this.regDate;
	}

	public void setRegDate(java.util.Date regDate) {
		this.regDate = regDate;
	}

	public java.util.Date getUpdateDate() {
		return this.updateDate;
	}

	public void setUpdateDate(java.util.Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getRegUser() {
		return this.regUser;
	}

	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	public String getUpdateUser() {
		return this.updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	@Override
	public String toString() {
		// For a holder with only templateId "t1" set, the result starts "{templateId=t1
		// templateName=null cloudId=null" and ends "updateUser=null}"; null fields print as the
		// word null.
		StringBuffer buffer = new StringBuffer("{");
		buffer.append("templateId=" + getTemplateId() + " ");
		buffer.append("templateName=" + getTemplateName() + " ");
		buffer.append("cloudId=" + getCloudId() + " ");
		buffer.append("cloudAccountId=" + getCloudAccountId() + " ");
		buffer.append("cloudUserId=" + getCloudUserId() + " ");
		buffer.append("imageId=" + getImageId() + " ");
		buffer.append("jobUnitId=" + getJobUnitId() + " ");
		buffer.append("launchJobId=" + getLaunchJobId() + " ");
		buffer.append("startJobId=" + getStartJobId() + " ");
		buffer.append("stopJobId=" + getStopJobId() + " ");
		buffer.append("region=" + getRegion() + " ");
		buffer.append("regDate=" + getRegDate() + " ");
		buffer.append("updateDate=" + getUpdateDate() + " ");
		buffer.append("regUser=" + getRegUser() + " ");
		// The last field has no trailing space, so the closing brace follows it directly.
		buffer.append("updateUser=" + getUpdateUser());
		buffer.append('}');

		return(buffer.toString());
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so null falls through to return false; an instance of a
		// subclass can still compare equal.
		if (other instanceof CloudTemplateData) {
			CloudTemplateData test = (CloudTemplateData) other;
			
			// Each field check is ANDed into isEqual, so one mismatch makes the result false while
			// the remaining checks still run.
			boolean isEqual = true;
			// Two nulls count as equal; null against a value is unequal.
			if (this.templateId == null) {
				isEqual = isEqual && (test.templateId == null);
			}
			else {
				isEqual = isEqual && (this.templateId.equals(test.templateId));
			}
			if (this.templateName == null) {
				isEqual = isEqual && (test.templateName == null);
			}
			else {
				isEqual = isEqual && (this.templateName.equals(test.templateName));
			}
			if (this.cloudId == null) {
				isEqual = isEqual && (test.cloudId == null);
			}
			else {
				isEqual = isEqual && (this.cloudId.equals(test.cloudId));
			}
			if (this.cloudAccountId == null) {
				isEqual = isEqual && (test.cloudAccountId == null);
			}
			else {
				isEqual = isEqual && (this.cloudAccountId.equals(test.cloudAccountId));
			}
			if (this.cloudUserId == null) {
				isEqual = isEqual && (test.cloudUserId == null);
			}
			else {
				isEqual = isEqual && (this.cloudUserId.equals(test.cloudUserId));
			}
			if (this.imageId == null) {
				isEqual = isEqual && (test.imageId == null);
			}
			else {
				isEqual = isEqual && (this.imageId.equals(test.imageId));
			}
			if (this.jobUnitId == null) {
				isEqual = isEqual && (test.jobUnitId == null);
			}
			else {
				isEqual = isEqual && (this.jobUnitId.equals(test.jobUnitId));
			}
			if (this.launchJobId == null) {
				isEqual = isEqual && (test.launchJobId == null);
			}
			else {
				isEqual = isEqual && (this.launchJobId.equals(test.launchJobId));
			}
			if (this.startJobId == null) {
				isEqual = isEqual && (test.startJobId == null);
			}
			else {
				isEqual = isEqual && (this.startJobId.equals(test.startJobId));
			}
			if (this.stopJobId == null) {
				isEqual = isEqual && (test.stopJobId == null);
			}
			else {
				isEqual = isEqual && (this.stopJobId.equals(test.stopJobId));
			}
			if (this.region == null) {
				isEqual = isEqual && (test.region == null);
			}
			else {
				isEqual = isEqual && (this.region.equals(test.region));
			}
			// Dates compare through Date.equals, that is, by their millisecond value.
			if (this.regDate == null) {
				isEqual = isEqual && (test.regDate == null);
			}
			else {
				isEqual = isEqual && (this.regDate.equals(test.regDate));
			}
			if (this.updateDate == null) {
				isEqual = isEqual && (test.updateDate == null);
			}
			else {
				isEqual = isEqual && (this.updateDate.equals(test.updateDate));
			}
			if (this.regUser == null) {
				isEqual = isEqual && (test.regUser == null);
			}
			else {
				isEqual = isEqual && (this.regUser.equals(test.regUser));
			}
			if (this.updateUser == null) {
				isEqual = isEqual && (test.updateUser == null);
			}
			else {
				isEqual = isEqual && (this.updateUser.equals(test.updateUser));
			}

			return isEqual;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Uses the same fifteen fields as equals, so equal holders always hash alike.
		int result = 17;
		// Each step multiplies by 37 and adds the field's hash, or 0 for null; with templateId
		// null the first step gives 37 * 17 = 629. Intermediate results may overflow int and wrap,
		// which does not affect consistency with equals.
		result = 37 * result + ((this.templateId != null) ? this.templateId.hashCode() : 0);
		result = 37 * result + ((this.templateName != null) ? this.templateName.hashCode() : 0);
		result = 37 * result + ((this.cloudId != null) ? this.cloudId.hashCode() : 0);
		result = 37 * result + ((this.cloudAccountId != null) ? this.cloudAccountId.hashCode() : 0);
		result = 37 * result + ((this.cloudUserId != null) ? this.cloudUserId.hashCode() : 0);
		result = 37 * result + ((this.imageId != null) ? this.imageId.hashCode() : 0);
		result = 37 * result + ((this.jobUnitId != null) ? this.jobUnitId.hashCode() : 0);
		result = 37 * result + ((this.launchJobId != null) ? this.launchJobId.hashCode() : 0);
		result = 37 * result + ((this.startJobId != null) ? this.startJobId.hashCode() : 0);
		result = 37 * result + ((this.stopJobId != null) ? this.stopJobId.hashCode() : 0);
		result = 37 * result + ((this.region != null) ? this.region.hashCode() : 0);
		result = 37 * result + ((this.regDate != null) ? this.regDate.hashCode() : 0);
		result = 37 * result + ((this.updateDate != null) ? this.updateDate.hashCode() : 0);
		result = 37 * result + ((this.regUser != null) ? this.regUser.hashCode() : 0);
		result = 37 * result + ((this.updateUser != null) ? this.updateUser.hashCode() : 0);

		return result;
	}
}
