package com.albelor.cloud.util.aws;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.Image;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.RestoreStatus;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Reads the stored instance backups and brings them in line with their images in EC2.
 */
public class InstanceBackupUtil {
	/**
	 * The backups whose rows pass all filters. A backup whose image is available in EC2 is
	 * restorable (available), any other unavailable; the row keeps that status, and the backup
	 * takes the image's type and platform.
	 */
	public static List<CloudInstanceBackup> getInstanceBackup(AmazonEC2 ec2, Filter... filters) throws FinderException, NamingException {
		Collection<?> locals = CloudInstanceBackupUtil.getLocalHome().findByFilter(filters);
		List<String> imageIds = new ArrayList<String>();
		for (Object local : locals) {
			imageIds.add(((CloudInstanceBackupLocal) local).getImageId());
		}
		Map<String, Image> images = new HashMap<String, Image>();
		if (!imageIds.isEmpty()) {
			for (Image image : ec2.describeImages(new DescribeImagesRequest().withFilters(
					new com.amazonaws.services.ec2.model.Filter("image-id", imageIds))).getImages()) {
				images.put(image.getImageId(), image);
			}
		}
		List<CloudInstanceBackup> backups = new ArrayList<CloudInstanceBackup>();
		for (Object o : locals) {
			CloudInstanceBackupLocal local = (CloudInstanceBackupLocal) o;
			Image image = images.get(local.getImageId());
			RestoreStatus status = image != null && "available".equals(image.getState()) ? RestoreStatus.available : RestoreStatus.unavailable;
			if (local.getRestoreStatus() == null || local.getRestoreStatus() != status.number()) {
				local.setRestoreStatus(status.number());
			}
			CloudInstanceBackup backup = new CloudInstanceBackup(local.getDetail());
			if (image != null) {
				backup.setImageType(image.getImageType());
				backup.setPlatform(image.getPlatform());
			}
			backups.add(backup);
		}
		return backups;
	}
}
