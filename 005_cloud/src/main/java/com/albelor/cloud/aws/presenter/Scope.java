/*
 * A scope of the facility tree holding its child scopes and nodes in two lists. Adding or removing
 * a child fires a collection event on the scopes or nodes property only when the list really
 * changes. A name change fires a name event only when the value differs. Parent, facility id and
 * scope type are set without events.
 */
package com.albelor.cloud.aws.presenter;

import java.util.ArrayList;
import java.util.List;

/**
 * A scope of the facility tree: the root, a region or an availability zone, with its child scopes
 * and nodes.
 */
public class Scope extends Element implements IScope {
	private Scope parent;
	private String name;
	private String facilityId;
	private ScopeType scopeType;
	private List<Scope> scopes = new ArrayList<>();
	private List<Node> nodes = new ArrayList<>();

	@Override
	public IFacilityRoot getFacilityRoot() {
		// Asks the parent, so a scope reaches the facility root through its chain of parents; the
		// parent must be set before this is called.
		return parent.getFacilityRoot();
	}

	@Override
	public Scope getParent() {
		return parent;
	}

	public void setParent(Scope parent) {
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null-safe comparison: null to null or equal strings return without firing.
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

	@Override
	public ScopeType getScopeType() {
		return scopeType;
	}

	public void setScopeType(ScopeType scopeType) {
		this.scopeType = scopeType;
	}

	@Override
	public Scope[] getScopes() {
		return scopes.toArray(new Scope[0]);
	}

	@Override
	public Node[] getNodes() {
		return nodes.toArray(new Node[0]);
	}

	public void addChildScope(Scope scope) {
		// contains uses equals, so a scope equal to one already held is neither added again nor
		// announced.
		if (!scopes.contains(scope)) {
			scopes.add(scope);
			fireElementAdded(IScope.p2.scopes, scope);
		}
	}

	public void removeChildScope(Scope scope) {
		// remove reports whether anything went, so removing an absent child fires nothing.
		if (scopes.remove(scope)) {
			fireElementRemoved(IScope.p2.scopes, scope);
		}
	}

	public void addChildNode(Node node) {
		if (!nodes.contains(node)) {
			nodes.add(node);
			fireElementAdded(IScope.p2.nodes, node);
		}
	}

	public void removeChildNode(Node node) {
		// Same rule for nodes: the event fires only when a node was actually held.
		if (nodes.remove(node)) {
			fireElementRemoved(IScope.p2.nodes, node);
		}
	}
}
