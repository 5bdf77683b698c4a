/*
 * Top of the facility model, holding its scopes and the service that owns it.
 */
package com.albelor.cloud.aws.presenter;

public interface IFacilityRoot extends IElement {
    public IScope[] getScopes();
    public IHinemosService getHinemosService();
}
