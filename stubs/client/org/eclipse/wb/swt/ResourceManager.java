/*
 * Stand-in for WindowBuilder's generated helper org.eclipse.wb.swt.ResourceManager, which no
 * registry serves: only the method the client calls, written for this project.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class ResourceManager {
	private static Map<String, Image> images = new HashMap<>();

	/**
	 * Loads an image file of a plug-in once and keeps it. The file is read from the bundle when the
	 * OSGi platform runs, else from the class path.
	 *
	 * @param symbolicName the plug-in's bundle symbolic name
	 * @param path the file's path in the plug-in, e.g. "icons/error.gif"
	 * @return the image, or null when the file cannot be read
	 */
	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			Bundle bundle = Platform.isRunning() ? Platform.getBundle(symbolicName) : null;
			URL url = bundle != null ? bundle.getEntry(path) : ResourceManager.class.getClassLoader().getResource(path);
			if (url == null) {
				return null;
			}
			try (InputStream in = url.openStream()) {
				image = new Image(Display.getCurrent(), in);
			} catch (IOException e) {
				return null;
			}
			images.put(key, image);
		}
		return image;
	}
}
