package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.util.aws.AmazonEC2Provider;

import java.util.Arrays;

import org.jboss.logging.Logger;

/**
 * Watches an instance after it was created, started or stopped. Every INTERVAL ms, at most COUNT
 * times, it reads the instance's state from EC2; once the state is one of those awaited, it brings
 * the instance's row and node in line with the instance (InstanceOperator.update: name, address,
 * or the row marked deleted) and, for a new instance, stores the EBS volumes attached to it, which
 * EC2 lists only once the instance is up. Each watch runs on its own daemon thread and ends there.
 */
public class InstanceMonitorService {
	private static final long INTERVAL = 10000;
	private static final int COUNT = 60;

	private static final InstanceMonitorService singleton = new InstanceMonitorService();

	public static InstanceMonitorService getSingleton() {
		return singleton;
	}

	/**
	 * @param created whether the instance has just been created
	 * @param states the awaited states
	 */
	public void startMonitor(final String instanceId, final String facilityId, final String region, final CloudUser user,
			final boolean created, final InstanceStateKind... states) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger logger = Logger.getLogger(InstanceMonitorService.class);
				try {
					AmazonEC2 ec2 = AmazonEC2Provider.getAmazonEC2Provider().getAmazonEC2(
							new AmazonEC2Provider.CloudCredential(user.getAccessKey(), user.getSecretKey()), region);
					for (int i = 0; i < COUNT; i++) {
						Thread.sleep(INTERVAL);
						Instance instance = ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceId))
								.getReservations().get(0).getInstances().get(0);
						if (Arrays.asList(states).contains(InstanceStateKind.byLabel(instance.getState().getName()))) {
							logger.debug("instance " + instanceId + " (facility " + facilityId + ") is " + instance.getState().getName());
							InstanceOperator.createInstanceOperator(user).update(region, instanceId);
							if (created) {
								StorageOperator operator = StorageOperator.createStorageOperator(user, true, true, true);
								for (InstanceBlockDeviceMapping ibd : instance.getBlockDeviceMappings()) {
									operator.update(region, ibd.getEbs().getVolumeId());
								}
							}
							return;
						}
					}
					logger.warn("instance " + instanceId + " (facility " + facilityId + ") reached none of " + Arrays.asList(states));
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
