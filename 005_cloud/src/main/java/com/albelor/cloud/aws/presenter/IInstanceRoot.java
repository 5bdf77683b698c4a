/*
 * Per-region collection of instances that creates, restores, deletes and unregisters instances by
 * request or instance id, with an observer key for the instance list.
 */
package com.albelor.cloud.aws.presenter;

import java.util.List;

public interface IInstanceRoot extends IElement {
    public static interface p2 {
        PropertyId2<CollectionObserver2<IInstance>> instances = new PropertyId2<>();
    }
    public IRegion getRegion();
    public IInstance[] getInstances();
    public ICloudResourceManager getCloudResourceManager();
    public IInstance createInstance(CreateInstanceRequest request);
    public void deleteInstance(String instanceId);
    public void unregistNode(String instanceId);
    public IInstance restore(CreateInstanceRequest request);
    /**
     * Overload that also takes an account id and template job arguments.
     */
    public IInstance createInstance(CreateInstanceRequest request, String accountId, List<TemplateJobsArgument> argument);
}
