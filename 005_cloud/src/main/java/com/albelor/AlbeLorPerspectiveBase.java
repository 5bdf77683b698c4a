package com.albelor;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Base of the client's perspectives. They show views only, so the editor area is hidden; a
 * perspective places its views around it.
 */
public class AlbeLorPerspectiveBase implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}
}
