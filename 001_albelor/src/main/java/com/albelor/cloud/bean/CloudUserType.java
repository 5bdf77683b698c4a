/*
 * Maps the two cloud user kinds to the short codes kept in CloudUserData; byNumber scans the
 * constants and returns null for any other code, such as -1.
 */
package com.albelor.cloud.bean;

public enum CloudUserType {
	parent((short)0),
	child((short)1),;

	private short num;
	
	private CloudUserType(short num) {
		this.num = num;
	}
	
	public short number() {
		return this.num;
	}
	
	public static CloudUserType byNumber(short num) {
		for (CloudUserType type : values()) {
			if (type.number() == num) {
				return type;
			}
		}
		return null;
	}
}
