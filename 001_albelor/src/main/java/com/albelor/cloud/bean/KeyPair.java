package com.albelor.cloud.bean;

/**
 * A key pair of a region, by name.
 */
public class KeyPair {
	private String keyName;

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
}
