/*
 * Declares the setters for the access destination and cloud region a resource operator uses;
 * either may throw CloudManagerFault.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IAccessDestination;
import com.albelor.cloud.bean.CloudRegion;

public interface IResourceOperatorBase {
	void setAccessDestination(IAccessDestination accessDestination) throws CloudManagerFault;
	void setCloudRegion(CloudRegion region) throws CloudManagerFault;
}
