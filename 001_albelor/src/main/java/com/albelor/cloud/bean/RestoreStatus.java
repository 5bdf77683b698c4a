/*
 * Maps the two restore states to short codes 0 and 1; byNumber returns null for any other code.
 */
package com.albelor.cloud.bean;

public enum RestoreStatus {
	available((short)0),
	unavailable((short)1),;

	private short num;

	private RestoreStatus(short num) {
		this.num = num;
	}

	public short number() {
		return this.num;
	}

	public static RestoreStatus byNumber(short num) {
		for (RestoreStatus type : values()) {
			if (type.number() == num) {
				return type;
			}
		}
		return null;
	}
}
