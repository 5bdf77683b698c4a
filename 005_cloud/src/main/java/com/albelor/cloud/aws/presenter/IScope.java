/*
 * Facility that holds child scopes and nodes, with observer keys for both lists.
 */
package com.albelor.cloud.aws.presenter;

public interface IScope extends IFacility {
    public static interface p2 {
        PropertyId2<CollectionObserver2<IScope>> scopes = new PropertyId2<>();
        PropertyId2<CollectionObserver2<INode>> nodes = new PropertyId2<>();
    }
    /**
     * Levels in order from the top; FacilityRoot nests them as root, region, availabilityZone and
     * adds nodes only under availabilityZone.
     */
    public static enum ScopeType {
        root,
        region,
        availabilityZone,
    }
    public ScopeType getScopeType();
    public IScope[] getScopes();
    public INode[] getNodes();
}
