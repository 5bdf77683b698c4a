/*
 * Primary key for cloud type entities, wrapping one id string; equality and hash depend only on
 * that id.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

public class CloudTypePK implements Serializable {
	public String id;

	public CloudTypePK() {
	}

	public CloudTypePK(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, and a null id equals another key whose id is also null.
		int _hashCode = 0;
		if (this.id != null) {
			_hashCode += this.id.hashCode();
		}
		return _hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CloudTypePK)) return false;
		CloudTypePK pk = (CloudTypePK)obj;
		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else if (this.id != null) {
			eq = eq && this.id.equals(pk.getId());
		} else {
			eq = eq && (pk.getId() == null);
		}
		return eq;
	}

	@Override
	public String toString() {
		// For id "abc" this yields "[.abc.]"; a null id yields "[.null.]".
		StringBuffer toStringValue = new StringBuffer("[.");
		toStringValue.append(this.id).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}
}
