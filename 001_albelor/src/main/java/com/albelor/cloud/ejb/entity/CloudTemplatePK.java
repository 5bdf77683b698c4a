/*
 * Identifies a cloud template by the pair of template id and cloud account id, held in public
 * fields and also reachable through getters and setters. equals compares both parts, with null
 * counting as equal to null. hashCode adds the two string hashes, so the pair can serve as a map
 * key.
 */
package com.albelor.cloud.ejb.entity;

/**
 * CloudTemplate primary key.
 *
 */
public class CloudTemplatePK implements java.io.Serializable {

	public String templateId;
	public String cloudAccountId;

	public CloudTemplatePK() {
	}

	public CloudTemplatePK(String templateId, String cloudAccountId) {
		this.templateId = templateId;
		this.cloudAccountId = cloudAccountId;
	}

	public String getTemplateId() {
		return this.templateId;
	}

	public String getCloudAccountId() {
		return this.cloudAccountId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	@Override
	public int hashCode() {
		// Summing makes order irrelevant: ("a","b") and ("b","a") share a hash, while equals still
		// tells them apart.
		int _hashCode = 0;
		if(templateId != null) {
			String pkName = templateId;
			_hashCode += pkName.hashCode();
		}
		if(cloudAccountId != null) {
			String pkName = cloudAccountId;
			_hashCode += pkName.hashCode();
		}
		return(_hashCode);
	}

	@Override
	public boolean equals(Object obj) {
		// Null and objects of other types return false here.
		if ((obj instanceof CloudTemplatePK) == false)
			return false;
		CloudTemplatePK pk = (CloudTemplatePK) obj;

		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else {
			if(this.templateId != null){
				eq = eq && this.templateId.equals(pk.getTemplateId());
			} else {
				eq = eq && (pk.getTemplateId() == null);
			}
			if(this.cloudAccountId != null){
				eq = eq && this.cloudAccountId.equals(pk.getCloudAccountId());
			} else {
				eq = eq && (pk.getCloudAccountId() == null);
			}
		}

		return eq;
	}

	@Override
	public String toString() {
		// For templateId "t1" and cloudAccountId "a1" the result is "[.t1.a1.]"; null parts print
		// as null.
		StringBuffer toStringValue = new StringBuffer("[");
		toStringValue.append(".");
		toStringValue.append(this.templateId).append('.');
		toStringValue.append(this.cloudAccountId).append('.');
		toStringValue.append("]");
		return toStringValue.toString();
	}

}
