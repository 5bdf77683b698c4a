/*
 * Drives the repository controller through a fresh local object made after each cleanup. The test
 * adds a scope and a node, checks that a second node with the same id and an assignment to a
 * missing scope are refused, then deletes the node. It expects the node to be gone and the scope
 * to have no children left. Every facility id starts with "test-", which is what the cleanup
 * deletes.
 */
package com.albelor.repository.ejb.session;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.commons.util.ConnectionManager;
import com.albelor.container.Container;
import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.FacilityNotFound;
import com.albelor.repository.bean.FacilityInfo;
import com.albelor.repository.bean.NodeDiskInfo;
import com.albelor.repository.bean.NodeInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nodes and scopes through RepositoryControllerUtil on the container stand-in and the database of
 * the settings: the refusals of duplicate and missing facilities. Test facilities have ids
 * starting with "test-".
 */
public class RepositoryControllerTest {
	/**
	 * Created anew in clean for each test, after the rows are cleared.
	 */
	private RepositoryControllerLocal repository;

	@BeforeClass
	public static void deploy() throws Exception {
		Container.start();
		Container.deploySession(RepositoryControllerLocalHome.class, RepositoryControllerLocal.class, RepositoryControllerBean.class);
	}

	@Before
	public void clean() throws Exception {
		try (Connection conn = ConnectionManager.getConnectionManager().getConnection();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM repository_facility WHERE facility_id LIKE ?")) {
			stmt.setString(1, "test-%");
			stmt.executeUpdate();
		}
		repository = RepositoryControllerUtil.getLocalHome().create();
	}

	@Test
	public void duplicateAndMissingFacilitiesAreRefused() throws Exception {
		repository.addScope(null, scope("test-zone"));
		// The first "test-node" carries one disk; the second below has none and is still refused,
		// so duplicates are judged by facility id.
		repository.addNode(node("test-node", "storageId=vol-1"));
		try {
			repository.addNode(node("test-node", null));
			fail();
		} catch (FacilityDuplicate e) {
		}
		try {
			// "test-none" was never added, so assigning to it must raise FacilityNotFound.
			repository.assignNodeScope("test-none", new String[] {"test-node"});
			fail();
		} catch (FacilityNotFound e) {
		}
		repository.assignNodeScope("test-zone", new String[] {"test-node"});
		// The node is deleted after it has been assigned to "test-zone".
		repository.deleteNode("test-node");
		try {
			repository.getNode("test-node");
			fail();
		} catch (FacilityNotFound e) {
		}
		// Once the node is deleted, the scope's tree must have no children, so deletion also
		// dropped the assignment.
		assertTrue(repository.getExecTargetFacilityTree("test-zone", Locale.getDefault()).getChildren().isEmpty());
	}

	private static FacilityInfo scope(String facilityId) {
		FacilityInfo scope = new FacilityInfo();
		scope.setFacilityId(facilityId);
		scope.setFacilityName(facilityId);
		return scope;
	}

	/**
	 * A null diskDescription builds a node with no disk entry; otherwise one disk at device index
	 * 0 is added.
	 */
	private static NodeInfo node(String facilityId, String diskDescription) {
		NodeInfo node = new NodeInfo();
		node.setFacilityId(facilityId);
		node.setFacilityName("web");
		node.setIpAddressV4("10.0.0.1");
		if (diskDescription != null) {
			NodeDiskInfo disk = new NodeDiskInfo();
			disk.setDeviceIndex(0);
			disk.setDeviceDescription(diskDescription);
			node.getNodeDiskInfo().add(disk);
		}
		return node;
	}
}
