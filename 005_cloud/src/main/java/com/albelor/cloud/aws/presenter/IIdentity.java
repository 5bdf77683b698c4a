/*
 * An account identity in a tree: it has a category, a parent identity and child identities, an
 * access key, a linked user id, and registration and update audit fields. It creates, modifies or
 * deletes identities through request objects and ids.
 */
package com.albelor.cloud.aws.presenter;

import java.util.Date;

public interface IIdentity extends IElement {
    /**
     * Observer keys, one per property, for use with addPropertyObserver2; identities is a
     * collection key for the child list, while the others watch single values.
     */
    public interface p2 {
        PropertyId2<ValueObserver2<String>> name = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> id = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> description = new PropertyId2<>();
        PropertyId2<ValueObserver2<AccessKey>> accessKey = new PropertyId2<>();
        PropertyId2<ValueObserver2<IIdentity>> parent = new PropertyId2<>();
        PropertyId2<ValueObserver2<ICategory>> category = new PropertyId2<>();
        PropertyId2<ValueObserver2<Date>> regDate = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> regUser = new PropertyId2<>();
        PropertyId2<ValueObserver2<Date>> updateDate = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> updateUser = new PropertyId2<>();
        PropertyId2<CollectionObserver2<IIdentity>> identities = new PropertyId2<>();
        PropertyId2<ValueObserver2<String>> hinemosUserId = new PropertyId2<>();
    }

    public String getName();
    public String getId();
    public String getDescription();
    public AccessKey getAccessKey();
    public IIdentity[] getIdentities();
    public ICategory getCategory();
    public IIdentity getParent();
    public String getHinemosUserId();
    public Date getRegDate();
    public String getRegUser();
    public Date getUpdateDate();
    public String getUpdateUser();
    /**
     * Children are created from a request and deleted by id, while modifyIdentity changes this
     * identity itself.
     */
    public void createChildIdentity(CreateIdentityRequest request);
    public void modifyIdentity(ModifyIdentityRequest request);
    public void deleteChildIdentity(String id);
}
