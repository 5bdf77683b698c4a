/*
 * Fills the cloud option contract with fixed placeholder answers. The credential is discarded,
 * getCledential and billing lookups return null, and no services are offered for billing.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.ICloudOption;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.cloudn.util.CloudnConstants;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * <p>
 * Cloudn特殊オプション
 * </p>
 *
 *
 */
@NonNullByDefault(false)
public class CloudnOption implements ICloudOption, CloudnConstants {

    @Override
    public void setCredential(IResourceManagement.ICredential credential) {}

    @Override
    public IResourceManagement.ICredential getCledential() {
        return null;
    }

    @Override
    public ICloudOption.Billing getBillingForCloudService(String target) throws CloudManagerFault {
        return null;
    }

    @Override
    public List<String> getCloudServicesForBilling() throws CloudManagerFault {
        // An empty list means callers iterating billable services find none, rather than receiving
        // null.
        return Collections.emptyList();
    }

}
