package com.albelor.ws.repository;

import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;
import com.albelor.repository.bean.FacilityTreeItem;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * The repository operations that the client reads: the facility tree.
 */
@WebService(targetNamespace = "http://repository.ws.albelor.com")
public interface RepositoryEndpoint {
	@WebMethod
	FacilityTreeItem getFacilityTree() throws InvalidUserPass, InvalidRole, HinemosUnknown;
}
