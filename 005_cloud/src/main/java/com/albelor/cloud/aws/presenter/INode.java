/*
 * Facility leaf inside a zone scope, giving its parent plus the region and availability zone
 * scopes above it.
 */
package com.albelor.cloud.aws.presenter;

public interface INode extends IFacility {
    public static interface p2 {
        PropertyId2<ValueObserver2<IScope>> parent = new PropertyId2<>();
    }
    @Override
    public IScope getParent();
    public IScope getRegionScope();
    public IScope getAvailabilityZoneScope();
}
