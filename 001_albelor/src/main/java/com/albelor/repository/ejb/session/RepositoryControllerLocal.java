/*
 * Declares the local view of the repository controller, which reads, adds, changes and deletes
 * nodes, adds scopes under a parent, assigns nodes to a scope and builds facility trees for a
 * locale. Callers get an instance from the local home's create().
 */
package com.albelor.repository.ejb.session;

import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.UsedFacility;
import com.albelor.repository.bean.FacilityInfo;
import com.albelor.repository.bean.FacilityTreeItem;
import com.albelor.repository.bean.NodeInfo;

import java.util.Locale;

/**
 * Local interface of the repository controller (RepositoryControllerBean).
 */
public interface RepositoryControllerLocal extends javax.ejb.EJBLocalObject {
	NodeInfo getNode(String facilityId) throws FacilityNotFound, HinemosUnknown;

	void addNode(NodeInfo nodeInfo) throws FacilityDuplicate, HinemosUnknown;

	void modifyNode(NodeInfo nodeInfo) throws FacilityNotFound, HinemosUnknown;

	void deleteNode(String facilityId) throws FacilityNotFound, UsedFacility, HinemosUnknown;

	/**
	 * The test passes a null parentFacilityId and expects the scope to appear among the root's
	 * children in getFacilityTree.
	 */
	void addScope(String parentFacilityId, FacilityInfo scopeInfo) throws FacilityDuplicate, FacilityNotFound, HinemosUnknown;

	/**
	 * The test calls this after both the scope and the node exist.
	 */
	void assignNodeScope(String parentFacilityId, String[] facilityIds) throws FacilityNotFound, HinemosUnknown;

	FacilityTreeItem getFacilityTree(Locale locale) throws HinemosUnknown;

	FacilityTreeItem getExecTargetFacilityTree(String facilityId, Locale locale) throws HinemosUnknown;
}
