/*
 * Holds the CloudResourceManager given at construction and builds one FacilityRoot lazily on the
 * first getFacilityRoot call, passing itself so the root can reach the manager through it.
 */
package com.albelor.cloud.aws.presenter;

public class HinemosService extends Element implements IHinemosService {
    private FacilityRoot facilityRoot;
    private CloudResourceManager cm;

    public HinemosService(CloudResourceManager cm) {
        super();
        this.cm = cm;
    }

    @Override
    public FacilityRoot getFacilityRoot() {
        if (facilityRoot == null) {
            facilityRoot = new FacilityRoot(this);
        }
        return facilityRoot;
    }

    public CloudResourceManager getCloudResourceManager() {
        return cm;
    }
}
