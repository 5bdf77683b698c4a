/*
 * Common view of scopes and nodes in the facility tree: facility id, observable name, parent scope
 * and owning root.
 */
package com.albelor.cloud.aws.presenter;

public interface IFacility extends IElement {
    public interface p2 {
        PropertyId2<ValueObserver2<String>> name = new PropertyId2<>();
    }

    public IFacilityRoot getFacilityRoot();
    public IScope getParent();
    public String getFacilityId();
    public String getName();
}
