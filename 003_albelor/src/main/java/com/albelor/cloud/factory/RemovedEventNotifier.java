/*
 * Wraps an object's removal in registry change events: the constructor fires a pre-removed event
 * through the registered IObjectChangedService, and close() fires the post-removed event only
 * after setCompleted() has been called. Because it is AutoCloseable it fits a try-with-resources
 * block, with setCompleted() as the last step of a successful removal.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.PluginFault;
import com.albelor.cloud.registry.IObjectChangedService;
import com.albelor.cloud.registry.ObjectRegistryService;
import com.albelor.fault.InvalidRole;

public class RemovedEventNotifier<T> implements AutoCloseable {

	private String type;

	private Class<T> clazz;

	private T object;

	private boolean completed;

	public RemovedEventNotifier(String type, Class<T> clazz, T object) throws CloudManagerFault, InvalidRole {
		this.type = type;
		this.clazz = clazz;
		this.object = object;
		try {
			IObjectChangedService srv = ObjectRegistryService.registry().get(IObjectChangedService.class);
			srv.firePreRemovedEvent(type, clazz, object);
		} catch (CloudManagerFault e) {
			// An InvalidRole carried as the cause is rethrown as itself so callers can catch the
			// role fault directly; any other CloudManagerFault passes through unchanged.
			if (e.getCause() instanceof InvalidRole) {
				throw ((InvalidRole)e.getCause());
			}
			throw e;
		} catch (PluginFault e) {
			throw new CloudManagerFault(e);
		}
	}

	public void setCompleted() {
		completed = true;
	}

	@Override
	public void close() throws CloudManagerFault, InvalidRole {
		// If setCompleted() was never called, the removal is treated as unfinished and no
		// post-removed event fires.
		if (completed == false) {
			return;
		}
		try {
			IObjectChangedService srv = ObjectRegistryService.registry().get(IObjectChangedService.class);
			srv.firePostRemovedEvent(type, clazz, object);
		} catch (CloudManagerFault e) {
			if (e.getCause() instanceof InvalidRole) {
				throw ((InvalidRole)e.getCause());
			}
			throw e;
		} catch (PluginFault e) {
			throw new CloudManagerFault(e);
		}
	}
}
