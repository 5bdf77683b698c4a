package com.albelor.cloud;

import com.albelor.cloud.aws.presenter.CloudResourceManager;
import com.albelor.cloud.aws.presenter.ICloudResourceManager;
import com.albelor.cloud.aws.presenter.IEndpointManager;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the images of the views, the cloud resource manager of the account and
 * the endpoint manager. The constructor makes it the default instance, so a host without OSGi only
 * calls {@code new Activator()}; start and stop are the workbench's.
 */
public class Activator extends AbstractUIPlugin {
	public static final String ID = "com.albelor.cloud";

	private static Activator plugin;
	private static IEndpointManager endpointManager;

	private CloudResourceManager cloudManager;

	public Activator() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		releaseCloudManager();
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * The endpoint manager of the client settings (EndpointManager), made on first use.
	 */
	public static synchronized IEndpointManager getEndpointManager() {
		if (endpointManager == null) {
			endpointManager = EndpointManager.load();
		}
		return endpointManager;
	}

	/**
	 * The cloud resource manager of the endpoint manager's account, made on first use and kept
	 * until releaseCloudManager.
	 */
	public synchronized ICloudResourceManager getCloudManager() {
		if (cloudManager == null) {
			cloudManager = new CloudResourceManager(getEndpointManager());
		}
		return cloudManager;
	}

	public synchronized void releaseCloudManager() {
		cloudManager = null;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		for (String key : new String[] {"aws-box", "account", "user"}) {
			reg.put(key, ImageDescriptor.createFromURL(Activator.class.getResource("/icons/" + key + ".gif")));
		}
	}
}
