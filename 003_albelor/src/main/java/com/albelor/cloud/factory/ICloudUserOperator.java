/*
 * Declares the cloud user operations: creating account-type or user-type cloud users, modifying
 * and removing them, and finding them by id, role, user and role, account resource, or account
 * resource and user.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateCloudUserRequest;
import com.albelor.cloud.bean.ModifyCloudUserRequest;
import com.albelor.fault.InvalidRole;

import java.util.List;

public interface ICloudUserOperator {
	/**
	 * Both create methods take the same request type; which method is called decides the kind of
	 * cloud user created.
	 */
	CloudUser createCloudAccount(CreateCloudUserRequest request) throws CloudManagerFault;
	CloudUser createCloudUser(CreateCloudUserRequest request) throws CloudManagerFault;
	CloudUser modifyCloudUser(ModifyCloudUserRequest request) throws CloudManagerFault;
	/**
	 * Removal is the only operation here that also declares InvalidRole.
	 */
	void removeCloudUser(String cloudUserId) throws CloudManagerFault, InvalidRole;

	CloudUser findCloudUser(String cloudUserId) throws CloudManagerFault;
	CloudUser findCloudUserByRoleId(String roleId) throws CloudManagerFault;
	CloudUser findCloudUserByUserIdAndRoleId(String hinemosUserId, String roleId) throws CloudManagerFault;
	List<CloudUser> findAllCloudUser() throws CloudManagerFault;
	
	List<CloudUser> findCloudUserByAccountResource(String accountResourceId) throws CloudManagerFault;
	List<CloudUser> findCloudUserByAccountResourceAndUserId(String accountResourceId, String hinemosUserId) throws CloudManagerFault;
}
