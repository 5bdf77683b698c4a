/*
 * Fixed set of attachable device paths, /dev/sdf through /dev/sdp. Each constant carries its path
 * and returns it from toString, and fromValue turns a path back into its constant.
 */
package com.albelor.cloud.ui.dialogs;

public enum AvailableDevice {

	SDF("/dev/sdf"),
	SDG("/dev/sdg"),
	SDH("/dev/sdh"),
	SDI("/dev/sdi"),
	SDJ("/dev/sdj"),
	SDK("/dev/sdk"),
	SDL("/dev/sdl"),
	SDM("/dev/sdm"),
	SDN("/dev/sdn"),
	SDO("/dev/sdo"),
	SDP("/dev/sdp"),
	;

	private String value;

	AvailableDevice(String value) {
		this.value = value;
	}

	/**
	 * Kept apart from the constants, so fromValue(ROOT_DEVICE) throws instead of returning a
	 * constant.
	 */
	public static final String ROOT_DEVICE = "/dev/sda";

	@Override
	public String toString() {
		return this.value;
	}

	/**
	 * Matches the exact, case-sensitive path; null or empty input throws, and so does any path
	 * outside sdf..sdp, e.g. "/dev/sde" or "/dev/sda".
	 */
	public static AvailableDevice fromValue(String value) {
		if (value == null || "".equals(value)) {
			throw new IllegalArgumentException("Value cannot be null or empty!");
		}
		
		if ("/dev/sdf".equals(value)) {
			return SDF;
		} else if ("/dev/sdg".equals(value)) {
			return SDG;
		} else if ("/dev/sdh".equals(value)) {
			return SDH;
		} else if ("/dev/sdi".equals(value)) {
			return SDI;
		} else if ("/dev/sdj".equals(value)) {
			return SDJ;
		} else if ("/dev/sdk".equals(value)) {
			return SDK;
		} else if ("/dev/sdl".equals(value)) {
			return SDL;
		} else if ("/dev/sdm".equals(value)) {
			return SDM;
		} else if ("/dev/sdn".equals(value)) {
			return SDN;
		} else if ("/dev/sdo".equals(value)) {
			return SDO;
		} else if ("/dev/sdp".equals(value)) {
			return SDP;
		}
		throw new IllegalArgumentException("Cannot create enum from " + value + " value!");
	}

}
