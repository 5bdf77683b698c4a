package com.albelor.repository.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One facility in a facility tree, with its children. The parent link is not sent over the web
 * service, so the tree has no cycle there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FacilityTreeItem {
	@XmlTransient
	private FacilityTreeItem parent;
	private FacilityInfo data;
	private List<FacilityTreeItem> children = new ArrayList<FacilityTreeItem>();

	public FacilityTreeItem() {
	}

	/**
	 * Appends the new item to the parent's children, unless the parent is null.
	 */
	public FacilityTreeItem(FacilityTreeItem parent, FacilityInfo data) {
		this.parent = parent;
		this.data = data;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public FacilityTreeItem getParent() {
		return parent;
	}
	public FacilityInfo getData() {
		return data;
	}
	public void setData(FacilityInfo data) {
		this.data = data;
	}
	public List<FacilityTreeItem> getChildren() {
		return children;
	}
}
