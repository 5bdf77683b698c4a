/*
 * Looks up identities by id, lists categories, and passes every identity to a Verifier callback
 * given to each.
 */
package com.albelor.cloud.aws.presenter;

public interface IIdentityManagement extends IElement {
    public static interface Verifier {
        public void velify(IIdentity identity);
    }
    public void each(Verifier verifier);
    public IIdentity getIdentity(String id);
    public ICategory[] getCategories();
    public ICloudResourceManager getCloudResourceManager();
}
