/*
 * Schedules the periodic automatic update of cloud data as a Quartz job. start looks up the
 * scheduler in JNDI, replaces any job with the same name and group with a durable, cron-triggered
 * AutoDetectionJob, and fires it once. stop deletes that job. Each run makes one call to the cloud
 * controller session's update, bracketed by ActionMode enter and leave calls.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.session.CloudControllerUtil;
import com.albelor.cloud.util.Messages;
import com.albelor.commons.util.SendQueue;
import com.albelor.notify.bean.OutputBasicInfo;

import java.text.ParseException;
import java.util.Date;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.jboss.logging.Logger;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdScheduler;

public class AutoDetectionServiceManager {
	private static final String quartzJndiName = "DBMSScheduler";
	private static final String quartzJobName = "AotoDetection";
	private static final String quartzJobGroupName = "CLOUD_MANAGEMENT";

	public static interface AutoDetectionService {
		public void start();
		public void stop();
	}

	private static class AutoDetectionServiceImpl implements AutoDetectionService {
		public void start() {
			Logger logger = Logger.getLogger(AutoDetectionServiceImpl.class);
			Scheduler scheduler = null;

			try {
				InitialContext ctx = new InitialContext();
				Object obj = ctx.lookup(quartzJndiName);
				scheduler = (Scheduler)PortableRemoteObject.narrow(
						obj, StdScheduler.class);
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}

			JobDetail job = new JobDetail(quartzJobName, quartzJobGroupName, AutoDetectionJob.class);
			job.setDurability(true);

			CronTrigger cronTrigger = new CronTrigger(quartzJobName, quartzJobGroupName);
			// Missed firings are dropped rather than run late.
			cronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			
			String cronString = CloudPropertyConstants.autoupdate_interval.value();
			try {
				cronTrigger.setCronExpression(cronString);
			} catch (ParseException e) {
				// An invalid configured interval is logged and sent as a priority-2 notice whose
				// detail includes the parse error, and then the default expression is used. Only a
				// failure to send that notice is swallowed.
				logger.warn(e.getMessage(), e);
				try {
					SendQueue messageQueue = new SendQueue("queue/albelorNotifyEvent");
					OutputBasicInfo output = new OutputBasicInfo();

					output.setPluginId("CLOUD");
					output.setMonitorId("AUTO_UPDATE");
					output.setFacilityId("AWS");
					output.setScopeText("AWS>");
					output.setApplication("AutoUpdate");
					output.setMessageId("001");
					String message = Messages.getString("cloud.autoupdate.message.invalid_interval_string", new Object[]{cronString});
					output.setMessage(message);
					output.setMessageOrg(message + " : " + e.toString());
					output.setPriority(2);
					output.setGenerationDate(new Date().getTime());
					messageQueue.put(output);
				} catch (Exception e1) {
					logger.error(e1.getMessage(), e1);
				}
				try {
					cronTrigger.setCronExpression(CloudPropertyConstants.autoupdate_interval.defaultValue());
				} catch (ParseException e1) {
					throw new IllegalStateException(e);
				}
			}
			
			try {
				// Deleting first lets scheduleJob register the job again after a restart. A failed
				// delete is only logged.
				scheduler.deleteJob(quartzJobName, quartzJobGroupName);
			} catch (SchedulerException e) {
				logger.warn("scheduleEjbInvokerJob() "
						+ "deleteJob : "
						+ e.getClass().getSimpleName() + ", "
						+ e.getMessage());
			}
			try {
				scheduler.scheduleJob(job, cronTrigger);
			} catch (SchedulerException e) {
				throw new IllegalStateException(e);
			}
			try {
				// 登録直後に一度実行する
				scheduler.triggerJob(quartzJobName, quartzJobGroupName);
			} catch (SchedulerException e) {
				throw new IllegalStateException(e);
			}
		}

		public void stop() {
			Logger logger = Logger.getLogger(AutoDetectionServiceImpl.class);
			Scheduler scheduler = null;

			try {
				InitialContext ctx = new InitialContext();
				Object obj = ctx.lookup(quartzJndiName);
				scheduler = (Scheduler)PortableRemoteObject.narrow(
						obj, StdScheduler.class);
			} catch (NamingException e) {
				// Unlike start, stop only logs a missing scheduler and returns.
				logger.error(e.getMessage(), e);
				return;
			}

			try {
				scheduler.deleteJob(quartzJobName, quartzJobGroupName);
			} catch (SchedulerException e) {
				logger.error(e.getMessage(), e);
			}
		}

	}

	public static class AutoDetectionJob implements Job {
		/* (非 Javadoc)
		 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
		 */
		@Override
		public void execute(JobExecutionContext context)
				throws JobExecutionException {
			try {
				// leaveAutoDetection runs in finally, so the mode is left even when creating the
				// session or calling update throws. Any exception reaches Quartz wrapped in a
				// JobExecutionException.
				ActionMode.enterAutoDetection();
				Logger logger = Logger.getLogger(AutoDetectionServiceImpl.class);
				logger.debug("enter AsyncCallAutoDetection.");
				CloudControllerUtil.getLocalHome().create().update();
				logger.debug("leave AsyncCallAutoDetection.");
			} catch (Exception e) {
				throw new JobExecutionException(e);
			} finally {
				ActionMode.leaveAutoDetection();
			}
		}
	}

	/**
	 * Shared instance, which getService recreates only if the field is null.
	 */
	private static AutoDetectionService ad = new AutoDetectionServiceImpl();
	public static AutoDetectionService getService()	{
		if (null == ad) {
			ad = new AutoDetectionServiceImpl();
		}
		return ad;
	}
}
