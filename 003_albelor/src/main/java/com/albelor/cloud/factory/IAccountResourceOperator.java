/*
 * Declares the operations on cloud account resources. These are create, modify (with a separate
 * billing-detail change) and remove, plus lookups by id, by a given user or by the current user, a
 * full listing, and the cloud services used for billing of one account resource.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.bean.CloudAccountResource;
import com.albelor.cloud.bean.CreateAccountResourceRequest;
import com.albelor.cloud.bean.ModifyAccountBillingDetailRequest;
import com.albelor.cloud.bean.ModifyAccountResourceRequest;
import com.albelor.fault.InvalidRole;

import java.util.List;

public interface IAccountResourceOperator {
	/**
	 * Create and remove declare InvalidRole as well as CloudManagerFault; the modify and find
	 * methods declare only CloudManagerFault.
	 */
	CloudAccountResource createCloudAccountResource(CreateAccountResourceRequest request) throws CloudManagerFault, InvalidRole;
	CloudAccountResource modifyCloudAccountResource(ModifyAccountResourceRequest request) throws CloudManagerFault;
	CloudAccountResource modifyAccountBillingDetail(ModifyAccountBillingDetailRequest request) throws CloudManagerFault;
	void removeCloudAccountResource(String accountResourceId) throws CloudManagerFault, InvalidRole;
	
	CloudAccountResource findCloudAccountResource(String accountResourceId) throws CloudManagerFault;
	List<CloudAccountResource> findAllCloudAccountResource() throws CloudManagerFault;
	
	/**
	 * Each ByUser method takes the user id as an argument, while its ByCurrentUser counterpart
	 * takes no user argument at all.
	 */
	CloudAccountResource findCloudAccountResourceByUser(String accountResourceId, String hinemosUserId) throws CloudManagerFault;
	List<CloudAccountResource> findCloudAccountResourcesByUser(String hinemosUserId) throws CloudManagerFault;
	CloudAccountResource findCloudAccountResourceByCurrentUser(String accountResourceId) throws CloudManagerFault;
	List<CloudAccountResource> findCloudAccountResourcesByCurrentUser() throws CloudManagerFault;
	
	/**
	 * Returns names or ids as plain strings for one account resource, not CloudService beans.
	 */
	List<String> getCloudServicesForBilling(String accountResourceId) throws CloudManagerFault;
}
