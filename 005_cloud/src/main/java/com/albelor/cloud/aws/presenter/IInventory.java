/*
 * Gives the credential identity, the folder list, a folder looked up by its type, and whether the
 * inventory is accessible.
 */
package com.albelor.cloud.aws.presenter;

import java.util.List;

public interface IInventory {
    public IIdentity getCredential();
    public <P extends IFolder> P getFolder(Class<P> type);
    public List<IFolder> getFolders();
    public boolean isAccessible();
}
