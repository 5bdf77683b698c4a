/*
 * Groups identities by category and lets callers create a child identity from a request or delete
 * one by identity name.
 */
package com.albelor.cloud.aws.presenter;

public interface ICategory extends IElement {
    /**
     * Keys for addPropertyObserver2: value observers for name, id and description, and a
     * collection observer for the identity list.
     */
    public interface p2 {
        PropertyId2<ValueObserver2<String>> name = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> id = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> description = new PropertyId2<>();
        PropertyId2<CollectionObserver2<IIdentity>> identities = new PropertyId2<>();
    }
    public String getId();
    public String getName();
    public String getDescription();
    public IIdentity[] getIdentities();
    public IIdentityManagement getIdentityManagement();
    public void createChildIdentity(CreateIdentityRequest request);
    public void deleteChildIdentity(String identityName);
}
