/*
 * Builds the starting window layout of the cloud plugin's perspective. The base class sets up its
 * part first, then the space around the editor area is split into three folders, and view ids are
 * stacked in each folder as tabs. The ids are plain strings, so a view appears only if a
 * registered view carries exactly that id.
 */
package com.albelor.cloud.ui;

import com.albelor.AlbeLorPerspectiveBase;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

/**
 * 仮想環境系プラグイン、パースペクティブ
 */
public class Perspective extends AlbeLorPerspectiveBase {
	
	/**
	 * Id under which this perspective is looked up; it equals the class's qualified name.
	 */
	public static final String Id = "com.albelor.cloud.ui.Perspective";
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		
		// The base layout runs first, so the folders below are added on top of whatever it sets
		// up.
		super.createInitialLayout(layout);
		
		String editorArea = layout.getEditorArea();
		
		// 左：scope, users
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea);
		// 右上（中） : instances, storages, templates
		IFolderLayout rightTop = layout.createFolder("rightTop", IPageLayout.TOP, 0.5f, editorArea);
		// 右下 : instance backup, storage backup
		IFolderLayout rightBottom = layout.createFolder("rightBottom", IPageLayout.BOTTOM, 0.5f, editorArea);
		
		left.addView("com.albelor.cloud.ui.views.ScopeView");
		left.addView("com.albelor.cloud.ui.views.UsersView");
		
		rightTop.addView("com.albelor.cloud.ui.views.InstancesView");
		rightTop.addView("com.albelor.cloud.ui.views.StoragesView2");
		rightTop.addView("com.albelor.cloud.ui.views.TemplatesView");
		rightTop.addView("com.albelor.cloud.ui.views.BillingAlarmsView");

		rightBottom.addView("com.albelor.cloud.ui.views.InstanceBackupView");
		rightBottom.addView("com.albelor.cloud.ui.views.StorageBackupView");
		rightBottom.addView("com.albelor.cloud.ui.views.UserDetailView");
	}

}
