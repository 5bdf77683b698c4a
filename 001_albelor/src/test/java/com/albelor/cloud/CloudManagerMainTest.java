/*
 * Checks the published repository endpoint against a manager that the RunningManager rule starts
 * once for the class. The test writes a scope and a node through the local controller. It then
 * reads the tree over SOAP as a user holding only CloudManagementRead and looks for the scope
 * among the root's children.
 */
package com.albelor.cloud;

import static org.junit.Assert.assertEquals;

import com.albelor.repository.bean.FacilityInfo;
import com.albelor.repository.bean.FacilityTreeItem;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;
import com.albelor.ws.repository.RepositoryEndpoint;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The manager as started by CloudManagerMain: besides the CloudEndpoint, which the tests of the
 * cloud jobs call, it publishes the RepositoryEndpoint, called here over SOAP through its WSDL.
 */
public class CloudManagerMainTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void repositoryEndpointGivesTheFacilityTreeToAManagerUser() throws Exception {
		RepositoryControllerLocal repository = RepositoryControllerUtil.getLocalHome().create();
		FacilityInfo scope = new FacilityInfo();
		scope.setFacilityId("test-scope");
		scope.setFacilityName("test scope");
		// With a null parent the scope is expected directly under the tree's root, which is why
		// the loop below scans only the root's children.
		repository.addScope(null, scope);
		NodeInfo node = new NodeInfo();
		node.setFacilityId("test-node");
		node.setFacilityName("test node");
		repository.addNode(node);
		repository.assignNodeScope("test-scope", new String[] {"test-node"});

		FacilityTreeItem found = null;
		for (FacilityTreeItem item : manager.port(RepositoryEndpoint.class, "http://repository.ws.albelor.com",
				RunningManager.READER, RunningManager.PASSWORD).getFacilityTree().getChildren()) {
			if (item.getData().getFacilityId().equals("test-scope")) {
				found = item;
			}
		}
		// If the scope was not found, found stays null and this line ends the test with a
		// NullPointerException rather than an assertion message.
		assertEquals("test-node", found.getChildren().get(0).getData().getFacilityId());
	}
}
