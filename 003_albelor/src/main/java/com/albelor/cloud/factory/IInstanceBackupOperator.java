/*
 * Declares creating, removing, looking up by ID and listing instance backups; every operation may
 * fail with CloudManagerFault.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;

import java.util.List;

/**
 * Extending IResourceOperatorBase means implementations also take an access destination and cloud
 * region through its setters.
 */
public interface IInstanceBackupOperator extends IResourceOperatorBase {
	CloudInstanceBackup createInstanceBackup(CreateInstanceBackupRequest request) throws CloudManagerFault;
	void removeInstanceBackup(String instanceBackupId) throws CloudManagerFault;
	CloudInstanceBackup findInstanceBackup(String instanceBackupId) throws CloudManagerFault;
	List<CloudInstanceBackup> findAllInstanceBackup() throws CloudManagerFault;
}
