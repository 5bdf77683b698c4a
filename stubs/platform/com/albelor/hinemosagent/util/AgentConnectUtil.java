// Stands in for the agents on the nodes (see AgentConnectUtil).
package com.albelor.hinemosagent.util;

import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * Stands in for the manager's link to the agents on the nodes (telling an agent the manager's
 * address, asking whether it is connected). There are no agents here: the agent of a node counts
 * as told and connected once the node is in the repository, and of no other facility.
 */
public class AgentConnectUtil {
	public static boolean sendManagerIp(String facilityId) throws NamingException, CreateException, HinemosUnknown {
		return isNode(facilityId);
	}

	public static boolean checkAgentConnection(String facilityId) throws NamingException, CreateException, HinemosUnknown {
		return isNode(facilityId);
	}

	private static boolean isNode(String facilityId) throws NamingException, CreateException, HinemosUnknown {
		try {
			RepositoryControllerUtil.getLocalHome().create().getNode(facilityId);
			return true;
		} catch (FacilityNotFound e) {
			return false;
		}
	}
}
