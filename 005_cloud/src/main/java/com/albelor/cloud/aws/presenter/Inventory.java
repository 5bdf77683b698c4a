package com.albelor.cloud.aws.presenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the account's cloud user holds, folder by folder: EC2 (regions with their instances,
 * storages and backups), templates, billing alarms and the scope tree.
 */
public class Inventory implements IInventory {
	private Identity credential;
	private List<IFolder> folders;

	public Inventory(CloudResourceManager cm, Identity credential) {
		this.credential = credential;
		folders = new ArrayList<IFolder>(Arrays.asList(new EC2Service(cm), new TemplateManagement(cm),
				new BillingAlarmService(cm), cm.getHinemosService()));
	}

	@Override
	public Identity getCredential() {
		return credential;
	}

	@Override
	public <P extends IFolder> P getFolder(Class<P> type) {
		for (IFolder folder : folders) {
			if (type.isInstance(folder)) {
				return type.cast(folder);
			}
		}
		return null;
	}

	@Override
	public List<IFolder> getFolders() {
		return new ArrayList<IFolder>(folders);
	}

	@Override
	public boolean isAccessible() {
		return credential != null;
	}
}
