package com.albelor.cloud.ui.dialogs;

import com.albelor.cloud.aws.presenter.IStorage;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Content and labels of the volume tables of the storage dialogs: the input is a list of
 * IStorage, and the columns are volume id, volume name, type, device, snapshot id, size, volume
 * type and IOPS.
 */
public class VolumeProvider {

	public IStructuredContentProvider getVolumeContentProvider() {
		return ArrayContentProvider.getInstance();
	}

	public ITableLabelProvider getVolumeLabelProvider() {
		return new VolumeLabelProvider();
	}

	private static class VolumeLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			IStorage storage = (IStorage) element;
			switch (columnIndex) {
			case 0:
				return storage.getStorageId();
			case 1:
				return storage.getStorageName();
			case 2:
				return storage.getStorageType();
			case 3:
				return storage.getStorageAttachment() != null ? storage.getStorageAttachment().getDevice() : "";
			case 4:
				return storage.getSnapshotId();
			case 5:
				return storage.getSize() != null ? storage.getSize().toString() : "";
			case 6:
				return storage.getStorageKind();
			case 7:
				return storage.getIops() != null ? storage.getIops().toString() : "";
			default:
				return "";
			}
		}
	}
}
