/*
 * Keeps the repository's nodes, scopes and scope memberships in three tables and builds the
 * facility tree from them. Every method takes its connection from ConnectionManager, so several
 * statements in one call share a commit only inside the caller's transaction, and each public
 * method rethrows SQLException as HinemosUnknown. addNode, addScope and assignNodeScope first look
 * up types with getFacilityType to choose between FacilityDuplicate and FacilityNotFound. Node
 * rows are written through setNodeColumns, whose parameter order both the INSERT and the UPDATE
 * follow. getFacilityTree reads all facilities and relations at once and links them in memory, and
 * getExecTargetFacilityTree searches that tree.
 */
package com.albelor.repository.ejb.session;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.UsedFacility;
import com.albelor.repository.bean.FacilityInfo;
import com.albelor.repository.bean.FacilityTreeItem;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.bean.NodeInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean that keeps the repository's facilities.
 * Nodes and scopes are rows of repository_facility (type 1 node, 0 scope), a scope's members are
 * rows of repository_facility_relation and a node's disks rows of repository_node_disk.
 */
public class RepositoryControllerBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * The type codes stored in facility_type; TYPE_COMPOSITE is given only to the in-memory top of
	 * getFacilityTree and is never written.
	 */
	private static final int TYPE_SCOPE = 0;
	private static final int TYPE_NODE = 1;
	private static final int TYPE_COMPOSITE = 2;

	public void ejbCreate() {
	}
	@Override
	public void setSessionContext(SessionContext ctx) {
	}
	@Override
	public void ejbActivate() {
	}
	@Override
	public void ejbPassivate() {
	}
	@Override
	public void ejbRemove() {
	}

	/**
	 * Reads a node with its disks.
	 * @throws FacilityNotFound when no node has this facility ID.
	 */
	public NodeInfo getNode(String facilityId) throws FacilityNotFound, HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT facility_name, description, node_name, ip_address_v4,"
						+ " platform_family, cloud_service, cloud_region, cloud_zone, cloud_resource_id"
						+ " FROM repository_facility WHERE facility_id = ? AND facility_type = ?");
				PreparedStatement disks = conn.prepareStatement("SELECT device_index, device_type, device_name, device_display_name,"
						+ " device_size, device_size_unit, device_description FROM repository_node_disk WHERE facility_id = ? ORDER BY device_index")) {
			stmt.setString(1, facilityId);
			// Filtering on the node type makes a scope's ID raise FacilityNotFound just as an
			// unknown ID does.
			stmt.setInt(2, TYPE_NODE);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new FacilityNotFound("facilityId : " + facilityId + " not found.");
			}
			NodeInfo node = new NodeInfo();
			node.setFacilityId(facilityId);
			node.setFacilityName(rs.getString(1));
			node.setDescription(rs.getString(2));
			node.setNodeName(rs.getString(3));
			node.setIpAddressV4(rs.getString(4));
			node.setPlatformFamily(rs.getString(5));
			node.setCloudService(rs.getString(6));
			node.setCloudRegion(rs.getString(7));
			node.setCloudZone(rs.getString(8));
			node.setCloudResourceId(rs.getString(9));

			// Disks come in device_index order; a NULL device_index or device_size stays null
			// through getObject.
			disks.setString(1, facilityId);
			rs = disks.executeQuery();
			while (rs.next()) {
				NodeDiskInfo disk = new NodeDiskInfo();
				disk.setDeviceIndex((Integer) rs.getObject(1));
				disk.setDeviceType(rs.getString(2));
				disk.setDeviceName(rs.getString(3));
				disk.setDeviceDisplayName(rs.getString(4));
				disk.setDeviceSize((Integer) rs.getObject(5));
				disk.setDeviceSizeUnit(rs.getString(6));
				disk.setDeviceDescription(rs.getString(7));
				node.getNodeDiskInfo().add(disk);
			}
			return node;
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Stores a new node with its disks.
	 * @throws FacilityDuplicate when a node or scope has this facility ID already.
	 */
	public void addNode(NodeInfo nodeInfo) throws FacilityDuplicate, HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("INSERT INTO repository_facility (facility_name, description, node_name,"
						+ " ip_address_v4, platform_family, cloud_service, cloud_region, cloud_zone, cloud_resource_id, facility_id, facility_type)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			// Any existing facility, scope or node, blocks the new ID, since getFacilityType
			// ignores the type.
			if (getFacilityType(conn, nodeInfo.getFacilityId()) != null) {
				throw new FacilityDuplicate("facilityId : " + nodeInfo.getFacilityId() + " already exists.");
			}
			// setNodeColumns binds positions 1 to 10 with facility_id tenth, matching this column
			// list, so only the type at 11 is left.
			setNodeColumns(stmt, nodeInfo);
			stmt.setInt(11, TYPE_NODE);
			stmt.executeUpdate();
			// storeDisks deletes and then inserts, so any disk rows already under this ID are
			// replaced.
			storeDisks(conn, nodeInfo);
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Writes the node's new values; the disks of nodeInfo take the place of its old ones.
	 */
	public void modifyNode(NodeInfo nodeInfo) throws FacilityNotFound, HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("UPDATE repository_facility SET facility_name = ?, description = ?,"
						+ " node_name = ?, ip_address_v4 = ?, platform_family = ?, cloud_service = ?, cloud_region = ?, cloud_zone = ?,"
						+ " cloud_resource_id = ? WHERE facility_id = ? AND facility_type = ?")) {
			// Here the nine SET values take positions 1 to 9 and facility_id fills the WHERE at
			// 10, the same order the INSERT uses.
			setNodeColumns(stmt, nodeInfo);
			stmt.setInt(11, TYPE_NODE);
			// No row updated means no node with this ID, including an ID that belongs to a scope.
			if (stmt.executeUpdate() == 0) {
				throw new FacilityNotFound("facilityId : " + nodeInfo.getFacilityId() + " not found.");
			}
			// Disks are replaced wholesale: an empty list removes them all, and disks left out do
			// not survive.
			storeDisks(conn, nodeInfo);
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Removes a node together with its disks and its memberships in scopes.
	 */
	public void deleteNode(String facilityId) throws FacilityNotFound, UsedFacility, HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM repository_facility WHERE facility_id = ? AND facility_type = ?")) {
			stmt.setString(1, facilityId);
			// Only a node row matches; a scope with this ID is left in place and reported as not
			// found.
			stmt.setInt(2, TYPE_NODE);
			if (stmt.executeUpdate() == 0) {
				throw new FacilityNotFound("facilityId : " + facilityId + " not found.");
			}
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Stores a new scope: a top scope when the parent is null, otherwise under that parent scope.
	 */
	public void addScope(String parentFacilityId, FacilityInfo scopeInfo) throws FacilityDuplicate, FacilityNotFound, HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("INSERT INTO repository_facility (facility_id, facility_type, facility_name, description)"
						+ " VALUES (?, ?, ?, ?)")) {
			if (getFacilityType(conn, scopeInfo.getFacilityId()) != null) {
				throw new FacilityDuplicate("facilityId : " + scopeInfo.getFacilityId() + " already exists.");
			}
			// Integer.valueOf(TYPE_SCOPE).equals(...) is false both for a missing parent (null)
			// and for a node, e.g. parent N1 of type 1 compares 0 with 1 and raises
			// FacilityNotFound.
			if (parentFacilityId != null && !Integer.valueOf(TYPE_SCOPE).equals(getFacilityType(conn, parentFacilityId))) {
				throw new FacilityNotFound("scope : " + parentFacilityId + " not found.");
			}
			stmt.setString(1, scopeInfo.getFacilityId());
			stmt.setInt(2, TYPE_SCOPE);
			stmt.setString(3, scopeInfo.getFacilityName());
			stmt.setString(4, scopeInfo.getDescription());
			stmt.executeUpdate();
			// The membership is added after the scope row exists; with a null parent the scope has
			// no relation row and so shows at the top of the tree.
			if (parentFacilityId != null) {
				relate(conn, parentFacilityId, scopeInfo.getFacilityId());
			}
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Makes the nodes members of the scope; those that are members already stay as they are.
	 * @throws FacilityNotFound when the scope or one of the nodes does not exist.
	 */
	public void assignNodeScope(String parentFacilityId, String[] facilityIds) throws FacilityNotFound, HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection()) {
			if (!Integer.valueOf(TYPE_SCOPE).equals(getFacilityType(conn, parentFacilityId))) {
				throw new FacilityNotFound("scope : " + parentFacilityId + " not found.");
			}
			// Nodes are checked and related one at a time, so when the third ID is missing the
			// first two are already related unless the caller's transaction rolls back.
			for (String facilityId : facilityIds) {
				if (!Integer.valueOf(TYPE_NODE).equals(getFacilityType(conn, facilityId))) {
					throw new FacilityNotFound("node : " + facilityId + " not found.");
				}
				relate(conn, parentFacilityId, facilityId);
			}
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Builds the facility tree. The top item (type 2) holds every facility that is in no scope;
	 * a scope holds its scopes and nodes, and a node in several scopes appears under each.
	 */
	public FacilityTreeItem getFacilityTree(Locale locale) throws HinemosUnknown {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement facilities = conn.prepareStatement("SELECT facility_id, facility_type, facility_name, description"
						+ " FROM repository_facility ORDER BY facility_id");
				PreparedStatement relations = conn.prepareStatement("SELECT parent_facility_id, child_facility_id"
						+ " FROM repository_facility_relation ORDER BY child_facility_id")) {
			// The insertion-ordered map and set keep facility_id order, which fixes the order of
			// the top level.
			Map<String, FacilityInfo> infos = new LinkedHashMap<String, FacilityInfo>();
			ResultSet rs = facilities.executeQuery();
			while (rs.next()) {
				FacilityInfo info = new FacilityInfo();
				info.setFacilityId(rs.getString(1));
				info.setFacilityType(rs.getInt(2));
				info.setFacilityName(rs.getString(3));
				info.setDescription(rs.getString(4));
				infos.put(info.getFacilityId(), info);
			}
			// Starts with every facility and drops each ID that appears as a child, leaving those
			// in no scope.
			Set<String> top = new LinkedHashSet<String>(infos.keySet());
			Map<String, List<String>> children = new HashMap<String, List<String>>();
			rs = relations.executeQuery();
			while (rs.next()) {
				if (!children.containsKey(rs.getString(1))) {
					children.put(rs.getString(1), new ArrayList<String>());
				}
				// Children are grouped per parent in child_facility_id order.
				children.get(rs.getString(1)).add(rs.getString(2));
				top.remove(rs.getString(2));
			}
			FacilityInfo composite = new FacilityInfo();
			composite.setFacilityType(TYPE_COMPOSITE);
			// The top item has type 2 and no facility ID, so find never matches it for a real ID.
			FacilityTreeItem root = new FacilityTreeItem(null, composite);
			// E.g. scopes S1 and S2 and node N1 with relations S1-S2, S1-N1 and S2-N1: top is
			// {S1}, children S1 = [N1, S2] and S2 = [N1], giving top > S1 > (N1, S2 > N1), with N1
			// as two separate items.
			addItems(root, top, infos, children);
			return root;
		} catch (SQLException e) {
			throw new HinemosUnknown(e);
		}
	}

	/**
	 * Returns the item of the facility within the facility tree, so its parents lead up to the top,
	 * or null when there is no such facility.
	 */
	public FacilityTreeItem getExecTargetFacilityTree(String facilityId, Locale locale) throws HinemosUnknown {
		// Rebuilds the whole tree on each call; find returns the first match depth-first, so in
		// the example above N1 is found directly under S1, not under S2.
		return find(getFacilityTree(locale), facilityId);
	}

	private static FacilityTreeItem find(FacilityTreeItem item, String facilityId) {
		// The search is pre-order: an item is tested before its children, and children in list
		// order.
		if (facilityId.equals(item.getData().getFacilityId())) {
			return item;
		}
		for (FacilityTreeItem child : item.getChildren()) {
			FacilityTreeItem found = find(child, facilityId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void addItems(FacilityTreeItem parent, Iterable<String> facilityIds,
			Map<String, FacilityInfo> infos, Map<String, List<String>> children) {
		for (String facilityId : facilityIds) {
			// The constructor appends each item to parent's children, so no explicit add is
			// needed; recursion follows the children map down.
			FacilityTreeItem item = new FacilityTreeItem(parent, infos.get(facilityId));
			if (children.containsKey(facilityId)) {
				addItems(item, children.get(facilityId), infos, children);
			}
		}
	}

	/**
	 * The facility's type, or null when there is no such facility.
	 */
	private static Integer getFacilityType(Connection conn, String facilityId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT facility_type FROM repository_facility WHERE facility_id = ?")) {
			stmt.setString(1, facilityId);
			ResultSet rs = stmt.executeQuery();
			// The conditional boxes the int into an Integer, giving null for no row and the stored
			// type otherwise.
			return rs.next() ? rs.getInt(1) : null;
		}
	}

	private static void relate(Connection conn, String parentFacilityId, String facilityId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO repository_facility_relation (parent_facility_id, child_facility_id)"
				+ " VALUES (?, ?) ON CONFLICT DO NOTHING")) {
			stmt.setString(1, parentFacilityId);
			stmt.setString(2, facilityId);
			stmt.executeUpdate();
		}
	}

	/**
	 * Shared by addNode and modifyNode; keep it in step with both statements' parameter positions.
	 */
	private static void setNodeColumns(PreparedStatement stmt, NodeInfo node) throws SQLException {
		stmt.setString(1, node.getFacilityName());
		stmt.setString(2, node.getDescription());
		stmt.setString(3, node.getNodeName());
		stmt.setString(4, node.getIpAddressV4());
		stmt.setString(5, node.getPlatformFamily());
		stmt.setString(6, node.getCloudService());
		stmt.setString(7, node.getCloudRegion());
		stmt.setString(8, node.getCloudZone());
		stmt.setString(9, node.getCloudResourceId());
		stmt.setString(10, node.getFacilityId());
	}

	private static void storeDisks(Connection conn, NodeInfo node) throws SQLException {
		try (PreparedStatement delete = conn.prepareStatement("DELETE FROM repository_node_disk WHERE facility_id = ?");
				PreparedStatement insert = conn.prepareStatement("INSERT INTO repository_node_disk (facility_id, device_index, device_type,"
						+ " device_name, device_display_name, device_size, device_size_unit, device_description) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			delete.setString(1, node.getFacilityId());
			// Deletion comes first so that the node ends with exactly the disks of node, even when
			// the list is null or empty.
			delete.executeUpdate();
			if (node.getNodeDiskInfo() == null) {
				return;
			}
			for (NodeDiskInfo disk : node.getNodeDiskInfo()) {
				// The one insert statement is rebound for each disk; all eight parameters are set
				// every time, so no value carries over from the previous disk.
				insert.setString(1, node.getFacilityId());
				insert.setObject(2, disk.getDeviceIndex(), Types.INTEGER);
				insert.setString(3, disk.getDeviceType());
				insert.setString(4, disk.getDeviceName());
				insert.setString(5, disk.getDeviceDisplayName());
				insert.setObject(6, disk.getDeviceSize(), Types.INTEGER);
				insert.setString(7, disk.getDeviceSizeUnit());
				insert.setString(8, disk.getDeviceDescription());
				insert.executeUpdate();
			}
		}
	}
}
