/*
 * Boots the manager in a fixed order and shuts it down again. The settings path is stored first,
 * so that CloudPropertyConstants reads the right file. Then the container and beans are deployed,
 * the Quartz scheduler is started and bound, the two web services are published, and the two
 * service managers are started. The static endpoints list and scheduler field are shared between
 * start and stop. stop undoes start in reverse, so it belongs after a completed start.
 */
package com.albelor.cloud;

import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.BillingAlarmBMP;
import com.albelor.cloud.ejb.entity.BillingAlarmLocal;
import com.albelor.cloud.ejb.entity.BillingAlarmLocalHome;
import com.albelor.cloud.ejb.entity.CloudInstanceBMP;
import com.albelor.cloud.ejb.entity.CloudInstanceLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceLocalHome;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupBMP;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceBackupLocalHome;
import com.albelor.cloud.ejb.entity.CloudStorageBMP;
import com.albelor.cloud.ejb.entity.CloudStorageLocal;
import com.albelor.cloud.ejb.entity.CloudStorageLocalHome;
import com.albelor.cloud.ejb.entity.CloudStorageBackupBMP;
import com.albelor.cloud.ejb.entity.CloudStorageBackupLocal;
import com.albelor.cloud.ejb.entity.CloudStorageBackupLocalHome;
import com.albelor.cloud.ejb.entity.CloudTemplateBMP;
import com.albelor.cloud.ejb.entity.CloudTemplateLocal;
import com.albelor.cloud.ejb.entity.CloudTemplateLocalHome;
import com.albelor.cloud.ejb.entity.CloudTypeBMP;
import com.albelor.cloud.ejb.entity.CloudTypeLocal;
import com.albelor.cloud.ejb.entity.CloudTypeLocalHome;
import com.albelor.cloud.ejb.entity.CloudUserBMP;
import com.albelor.cloud.ejb.entity.CloudUserLocal;
import com.albelor.cloud.ejb.entity.CloudUserLocalHome;
import com.albelor.cloud.ejb.session.CloudControllerLocal;
import com.albelor.cloud.ejb.session.CloudControllerLocalHome;
import com.albelor.cloud.ejb.session.CloudControllerSession;
import com.albelor.cloud.factory.AlarmServiceManager;
import com.albelor.cloud.factory.AutoDetectionServiceManager;
import com.albelor.container.Container;
import com.albelor.jobmanagement.ejb.session.JobControllerBean;
import com.albelor.jobmanagement.ejb.session.JobControllerLocal;
import com.albelor.jobmanagement.ejb.session.JobControllerLocalHome;
import com.albelor.notify.ejb.session.NotifyControllerBean;
import com.albelor.notify.ejb.session.NotifyControllerLocal;
import com.albelor.notify.ejb.session.NotifyControllerLocalHome;
import com.albelor.repository.ejb.session.RepositoryControllerBean;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerLocalHome;
import com.albelor.ws.cloud.CloudEndpointImpl;
import com.albelor.ws.repository.RepositoryEndpointImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.jboss.logging.Logger;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Starts the cloud manager: reads the settings file given as the argument, deploys the beans on
 * the container stand-in, binds the scheduler as DBMSScheduler, publishes the web services at
 * ws_address + "CloudEndpoint" and ws_address + "RepositoryEndpoint" and starts the two scheduled
 * jobs; a shutdown hook stops them all.
 */
public class CloudManagerMain {
	/**
	 * Collects every Endpoint that start publishes, so stop can close each one; static, so it is
	 * shared by start and stop.
	 */
	private static final List<Endpoint> endpoints = new ArrayList<Endpoint>();
	/**
	 * Null until start assigns it; stop shuts it down last, after the services and endpoints.
	 */
	private static Scheduler scheduler;

	/**
	 * The settings path is the first argument and is required; with no argument, args[0] throws
	 * ArrayIndexOutOfBoundsException before anything starts.
	 */
	public static void main(String[] args) throws Exception {
		start(args[0]);
		// The hook is registered only after start returns, so if start throws, no hook exists and
		// stop never runs on exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs on the hook thread when the JVM shuts down, for example on normal exit or
				// an interrupt signal.
				stop();
			}
		});
	}

	/**
	 * Starts the manager with the settings file at path.
	 */
	public static void start(String path) throws Exception {
		// Must come before deploy and before any CloudPropertyConstants.value() call:
		// getProperties loads the file once on first use and caches it, so setting the path later
		// has no effect.
		System.setProperty("albelor.settings", path);
		// Runs before Container.bind below, because Container.start inside deploy must come first.
		deploy();

		// StdSchedulerFactory reads this system property when it builds the scheduler, so it has
		// to be set before the factory line.
		System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// With no arguments, the factory builds the scheduler from Quartz's default configuration
		// lookup.
		scheduler = new StdSchedulerFactory().getScheduler();
		scheduler.start();
		// Bound after scheduler.start(), so anything that looks up "DBMSScheduler" gets a
		// scheduler that is already running.
		Container.bind("DBMSScheduler", scheduler);

		String address = CloudPropertyConstants.ws_address.value();
		// Each published endpoint is kept in the list, so stop can close it later.
		endpoints.add(Endpoint.publish(address + "CloudEndpoint", new CloudEndpointImpl()));
		endpoints.add(Endpoint.publish(address + "RepositoryEndpoint", new RepositoryEndpointImpl()));

		// Both services start only after the scheduler is bound and the endpoints are published.
		AutoDetectionServiceManager.getService().start();
		AlarmServiceManager.getService().start();
		Logger.getLogger(CloudManagerMain.class).info("cloud manager started at " + address);
	}

	/**
	 * Starts the naming service and deploys the entity beans and the session beans on the
	 * container stand-in.
	 */
	public static void deploy() throws Exception {
		// Starts the naming service, which every deploy call below depends on.
		Container.start();
		// Each deployEntity call takes the local home interface, the local interface and the
		// implementing class, in that order.
		Container.deployEntity(CloudInstanceLocalHome.class, CloudInstanceLocal.class, CloudInstanceBMP.class);
		Container.deployEntity(CloudInstanceBackupLocalHome.class, CloudInstanceBackupLocal.class, CloudInstanceBackupBMP.class);
		Container.deployEntity(CloudStorageLocalHome.class, CloudStorageLocal.class, CloudStorageBMP.class);
		Container.deployEntity(CloudStorageBackupLocalHome.class, CloudStorageBackupLocal.class, CloudStorageBackupBMP.class);
		Container.deployEntity(CloudTemplateLocalHome.class, CloudTemplateLocal.class, CloudTemplateBMP.class);
		Container.deployEntity(CloudTypeLocalHome.class, CloudTypeLocal.class, CloudTypeBMP.class);
		Container.deployEntity(CloudUserLocalHome.class, CloudUserLocal.class, CloudUserBMP.class);
		Container.deployEntity(BillingAlarmLocalHome.class, BillingAlarmLocal.class, BillingAlarmBMP.class);
		// Session beans are deployed after all entity beans, using the same three-argument
		// pattern.
		Container.deploySession(CloudControllerLocalHome.class, CloudControllerLocal.class, CloudControllerSession.class);
		Container.deploySession(RepositoryControllerLocalHome.class, RepositoryControllerLocal.class, RepositoryControllerBean.class);
		Container.deploySession(NotifyControllerLocalHome.class, NotifyControllerLocal.class, NotifyControllerBean.class);
		Container.deploySession(JobControllerLocalHome.class, JobControllerLocal.class, JobControllerBean.class);
	}

	/**
	 * Stops the two scheduled jobs, the web services and the scheduler.
	 */
	public static void stop() {
		// A single try covers every step, so the first exception skips the remaining ones; for
		// example, a failing endpoint stop leaves the scheduler running.
		try {
			AutoDetectionServiceManager.getService().stop();
			AlarmServiceManager.getService().stop();
			for (Endpoint endpoint : endpoints) {
				endpoint.stop();
			}
			// Clearing the list means that a second stop does not touch the closed endpoints, and
			// that a new start begins with an empty list.
			endpoints.clear();
			// The argument true makes shutdown wait for jobs that are currently running to finish.
			scheduler.shutdown(true);
		} catch (Exception e) {
			// The error is logged and not rethrown, so the hook thread ends normally.
			Logger.getLogger(CloudManagerMain.class).error(e.getMessage(), e);
		}
	}
}
