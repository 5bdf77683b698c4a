/*
 * Supplies a fixed current user named "Domain Admin" of kind account, and ignores any credential
 * passed to it.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IUserManagement;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * <p>
 * Cloudn ユーザー管理機能 レングレスな実装。
 * </p>
 *
 *
 */
@NonNullByDefault(false)
public class CloudnUserManagement implements IUserManagement {

    @Override
    public void setCredential(ICredential credential) {}

    @Override
    public User getCurrentUser() throws CloudManagerFault {
        return new User("Domain Admin", User.UserKind.account);
    }
}
