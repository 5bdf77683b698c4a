package com.albelor.cloud.aws.presenter;

/**
 * A node of the facility tree. Nodes sit in availability zone scopes only, so the zone is the
 * parent and the region is the zone's parent.
 */
public class Node extends Element implements INode {
	private Scope parent;
	private String name;
	private String facilityId;

	@Override
	public IFacilityRoot getFacilityRoot() {
		return parent.getFacilityRoot();
	}

	@Override
	public Scope getParent() {
		return parent;
	}

	public void setParent(Scope parent) {
		if (this.parent == null ? parent == null : this.parent.equals(parent))
			return;
		Scope oldParent = this.parent;
		this.parent = parent;
		firePropertyChanged2(this, INode.p2.parent, oldParent, this.parent);
	}

	@Override
	public Scope getRegionScope() {
		return parent.getParent();
	}

	@Override
	public Scope getAvailabilityZoneScope() {
		return parent;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (this.name == null ? name == null : this.name.equals(name))
			return;
		String oldName = this.name;
		this.name = name;
		firePropertyChanged2(this, IFacility.p2.name, oldName, this.name);
	}

	@Override
	public String getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}
}
