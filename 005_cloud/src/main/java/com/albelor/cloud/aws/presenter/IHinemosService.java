/*
 * Folder that gives access to the facility tree root.
 */
package com.albelor.cloud.aws.presenter;

public interface IHinemosService extends IFolder {
    public IFacilityRoot getFacilityRoot();
}
