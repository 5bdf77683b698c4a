/*
 * Stand-in for WindowBuilder's generated helper org.eclipse.wb.swt.SWTResourceManager, which no
 * registry serves: only the method the client calls, written for this project.
 */
package org.eclipse.wb.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	/**
	 * @param systemColorID an SWT.COLOR_* constant
	 * @return the system colour of the current display (owned by the display, not to be disposed)
	 */
	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}
}
