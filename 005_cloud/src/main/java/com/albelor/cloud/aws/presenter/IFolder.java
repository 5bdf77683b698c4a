/*
 * Marker type with no members beyond IElement, used to type the folders that IInventory returns.
 */
package com.albelor.cloud.aws.presenter;

public interface IFolder extends IElement {

}
