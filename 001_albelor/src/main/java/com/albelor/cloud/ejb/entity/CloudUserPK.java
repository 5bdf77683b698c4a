/*
 * Primary key of a cloud user holding only cloudUserId; equals and hashCode both follow that id,
 * so two keys with null ids are equal and hash to 0.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

public class CloudUserPK implements Serializable {
	private static final long serialVersionUID = -2424384539302371347L;

	public String cloudUserId;

	public CloudUserPK() {
	}

	public CloudUserPK(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	public String getCloudUserId() {
		return cloudUserId;
	}

	@Override
	public int hashCode() {
		return cloudUserId != null ? cloudUserId.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CloudUserPK))
			return false;
		CloudUserPK pk = (CloudUserPK)obj;
		return cloudUserId != null ? cloudUserId.equals(pk.cloudUserId) : pk.cloudUserId == null;
	}

	@Override
	public String toString() {
		// For id u1 this gives [.u1.].
		return "[." + cloudUserId + ".]";
	}
}
