/*
 * Maps storage registration states to short codes 0 and 2; byNumber returns null for 1 or any
 * other unmapped code.
 */
package com.albelor.cloud.bean;

public enum StorageRegistStateType {
	exist((short)0),
	deleted((short)2),;

	private short num;

	private StorageRegistStateType(short num) {
		this.num = num;
	}

	public short number() {
		return this.num;
	}

	public static StorageRegistStateType byNumber(short num) {
		for (StorageRegistStateType type : values()) {
			if (type.number() == num) {
				return type;
			}
		}
		return null;
	}
}
