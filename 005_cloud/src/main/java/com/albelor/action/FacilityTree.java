/*
 * Fetches the manager's whole facility tree through the repository endpoint that the activator's
 * endpoint manager supplies, passing the endpoint's authentication, role and unknown errors on to
 * the caller.
 */
package com.albelor.action;

import com.albelor.cloud.Activator;
import com.albelor.ws.repository.FacilityTreeItem;
import com.albelor.ws.repository.HinemosUnknown_Exception;
import com.albelor.ws.repository.InvalidRole_Exception;
import com.albelor.ws.repository.InvalidUserPass_Exception;
import com.albelor.ws.repository.RepositoryEndpoint;

/**
 * The facility tree of the manager's repository.
 */
public class FacilityTree {
	public FacilityTreeItem getTreeItem() throws InvalidUserPass_Exception, InvalidRole_Exception, HinemosUnknown_Exception {
		return Activator.getEndpointManager().getEndpoint(RepositoryEndpoint.class).getFacilityTree();
	}
}
