package com.albelor.cloud.bean;

/**
 * The state of an EC2 instance, labelled as AWS names it.
 */
public enum InstanceStateKind {
	pending("pending"),
	running("running"),
	shutting_down("shutting-down"),
	terminated("terminated"),
	stopping("stopping"),
	stopped("stopped"),;

	private String label;

	private InstanceStateKind(String label) {
		this.label = label;
	}

	/**
	 * Maps an AWS state name back to its constant; an unknown name gives null.
	 */
	public static InstanceStateKind byLabel(String label) {
		for (InstanceStateKind kind : values()) {
			if (kind.label.equals(label)) {
				return kind;
			}
		}
		return null;
	}
}
