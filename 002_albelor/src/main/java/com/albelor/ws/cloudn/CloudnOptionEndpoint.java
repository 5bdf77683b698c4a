/*
 * Declares the JAX-WS service contract for plugin operations: listing networks and security
 * groups, resetting and reading an instance password, and querying the results of storage attach
 * and instance delete. Every operation takes roleId and region first. Each one declares
 * CloudManagerFault, InvalidUserPass and InvalidRole. The @WebParam names set the element names
 * callers send, so renaming one changes the published interface even when the Java parameter stays
 * the same.
 */
package com.albelor.ws.cloudn;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The target namespace is part of the published contract, so changing it breaks clients built
 * against it.
 */
@WebService(targetNamespace = "http://cloudn.ws.albelor.com")
public interface CloudnOptionEndpoint {
	
	@WebMethod
	public List<Network> getNetworks(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region
			) throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	public List<SecurityGroup> getSecurityGroups(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region
			) throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Returns nothing, so callers learn the outcome only from a later call.
	 */
	@WebMethod
	public void resetPassword(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "instanceId") String instanceId
			) throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * Wraps the password in a PasswordResult rather than returning a bare string.
	 */
	@WebMethod
	public PasswordResult getPassword(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "instanceId") String instanceId
			) throws CloudManagerFault, InvalidUserPass, InvalidRole;

	/**
	 * The only operation that takes both a storage id and an instance id.
	 */
	@WebMethod
	public AttachStorageResult getAttachStorageResult(
			@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "storageId") String storageId,
			@WebParam(name = "instanceId") String instanceId
			) throws CloudManagerFault, InvalidUserPass, InvalidRole;

	@WebMethod
	public DeleteInstanceResult getDeleteInstanceResult(@WebParam(name = "roleId") String roleId,
			@WebParam(name = "region") String region,
			@WebParam(name = "instanceId") String instanceId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole;

}
