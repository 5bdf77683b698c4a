/*
 * Scope that returns, unchanged, the FacilityRoot it was given at construction.
 */
package com.albelor.cloud.aws.presenter;

public class RootScope extends Scope {

	private FacilityRoot root;

	public RootScope(FacilityRoot root) {
		this.root = root;
	}

	@Override
	public FacilityRoot getFacilityRoot() {
		return root;
	}
}
