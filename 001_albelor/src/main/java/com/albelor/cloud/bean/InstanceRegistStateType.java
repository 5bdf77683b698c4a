package com.albelor.cloud.bean;

/**
 * Whether an instance is registered as a node: the number is the regist_status column of
 * cc_cloud_instance.
 */
public enum InstanceRegistStateType {
	registered((short)0),
	unregistered((short)1),
	deleted((short)2),;

	private short num;

	private InstanceRegistStateType(short num) {
		this.num = num;
	}

	public short number() {
		return this.num;
	}

	/**
	 * Maps a stored number back to its constant; any other number gives null.
	 */
	public static InstanceRegistStateType byNumber(short num) {
		for (InstanceRegistStateType type : values()) {
			if (type.number() == num) {
				return type;
			}
		}
		return null;
	}
}
