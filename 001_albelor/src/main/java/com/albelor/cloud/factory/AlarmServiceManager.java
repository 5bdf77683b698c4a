/*
 * Schedules and runs the billing alarm check as a Quartz job. AlarmServiceImpl.start looks up the
 * scheduler through JNDI. It then replaces any job under the same name and group with a durable,
 * cron-triggered BillingAlarmJob and fires that job once at once; stop removes it again.
 * BillingAlarmJob reads all billing alarm entities, queries CloudWatch estimated charges with the
 * owning cloud user's keys, and sends a notice whose priority depends on the alarm's thresholds.
 * getService hands out one shared AlarmService, and its execute method runs the same check
 * synchronously outside the scheduler.
 */
package com.albelor.cloud.factory;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.BillingAlarmLocal;
import com.albelor.cloud.ejb.entity.BillingAlarmLocalHome;
import com.albelor.cloud.ejb.entity.BillingAlarmUtil;
import com.albelor.cloud.ejb.entity.CloudUserLocal;
import com.albelor.cloud.ejb.entity.CloudUserLocalHome;
import com.albelor.cloud.ejb.entity.CloudUserPK;
import com.albelor.cloud.ejb.entity.CloudUserUtil;
import com.albelor.cloud.util.Messages;
import com.albelor.commons.util.SendQueue;
import com.albelor.notify.bean.OutputBasicInfo;
import com.albelor.notify.ejb.session.NotifyControllerUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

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

/**
 * 課金アラームのジョブを管理するクラス<BR>
 */
public class AlarmServiceManager {
	private static final String quartzJndiName = "DBMSScheduler";
	private static final String quartzJobName = "billingAlarm";
	private static final String quartzJobGroupName = "CLOUD_MANAGEMENT";
	private static final String pluginId = "MON_BLL";
	private static final String facilityID = "AWS";
	private static final String scopeText = "AWS>";

	/**
	 * Shared by every job run, so it is cloned before each format call, because SimpleDateFormat
	 * keeps mutable state and is not thread-safe.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");

	public static interface AlarmService {
		public void start();
		public void stop();
		public void execute();

	}

	private static class AlarmServiceImpl implements AlarmService {
		public void start() {
			Logger logger = Logger.getLogger(AlarmServiceImpl.class);
			Scheduler scheduler = null;

			// Here a failed scheduler lookup is fatal, whereas stop only logs it.
			try {
				InitialContext ctx = new InitialContext();
				Object obj = ctx.lookup(quartzJndiName);
				scheduler = (Scheduler)PortableRemoteObject.narrow(
						obj, StdScheduler.class);
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}

			JobDetail job = new JobDetail(quartzJobName, quartzJobGroupName, BillingAlarmJob.class);
			// Durable, so the job stays stored in the scheduler even while no trigger refers to
			// it.
			job.setDurability(true);

			CronTrigger cronTrigger = new CronTrigger(quartzJobName, quartzJobGroupName);
			// Missed firings are skipped rather than run late, so an outage does not cause a burst
			// of catch-up checks.
			cronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			
			String cronString = CloudPropertyConstants.billingalarm_notify_interval.value();
			try {
				cronTrigger.setCronExpression(cronString);
			} catch (ParseException e) {
				// An unparsable configured cron expression is logged and also sent as a priority-2
				// notice on the notify queue, and then the property's default is used. A failure
				// to send that notice is only logged.
				logger.warn(e.getMessage(), e);
				try {
					SendQueue messageQueue = new SendQueue("queue/albelorNotifyEvent");
					OutputBasicInfo output = new OutputBasicInfo();

					output.setPluginId(pluginId);
					output.setMonitorId("MON_BILLING");
					output.setFacilityId(facilityID);
					output.setScopeText(scopeText);
					output.setApplication("Billing Alerts");
					output.setMessageId("001");
					output.setMessage(Messages.getString("cloud.billingalarm.message.invalid_interval_string"));
					output.setMessageOrg(Messages.getString("cloud.billingalarm.message.invalid_interval_string.org", new Object[] { facilityID, cronString }));
					output.setPriority(2);
					output.setGenerationDate(new Date().getTime());
					messageQueue.put(output);
				} catch (Exception e1) {
					logger.error(e1.getMessage(), e1);
				}
				try {
					cronTrigger.setCronExpression(CloudPropertyConstants.billingalarm_notify_interval.defaultValue());
				} catch (ParseException e1) {
					throw new IllegalStateException(e);
				}
			}

			// Removing any job left under the same name and group lets scheduleJob register it
			// again after a restart, since Quartz rejects a duplicate job key. A failed delete is
			// only logged.
			try {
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
			Logger logger = Logger.getLogger(AlarmServiceImpl.class);
			Scheduler scheduler = null;

			try {
				InitialContext ctx = new InitialContext();
				Object obj = ctx.lookup(quartzJndiName);
				scheduler = (Scheduler)PortableRemoteObject.narrow(
						obj, StdScheduler.class);
			} catch (NamingException e) {
				logger.error(e.getMessage(), e);
				return;
			}

			try {
				scheduler.deleteJob(quartzJobName, quartzJobGroupName);
			} catch (SchedulerException e) {
				logger.error(e.getMessage(), e);
			}
		}

		/**
		 * Runs one billing check on the calling thread with a null context, which the job never
		 * reads. A JobExecutionException is logged, not passed on.
		 */
		public void execute() {
			try {
				(new BillingAlarmJob()).execute(null);
			} catch (JobExecutionException e) {
				Logger logger = Logger.getLogger(BillingAlarmJob.class);
				logger.error(e.getMessage(), e);

			}
		}
	}

	/**
	 * Quartz creates this class itself, so it must stay public with a no-argument constructor. All
	 * of its state is local to each execute call.
	 */
	public static class BillingAlarmJob implements Job {
		/* (非 Javadoc)
		 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
		 */
		public void execute(JobExecutionContext context) throws JobExecutionException {
			Logger logger = Logger.getLogger(BillingAlarmJob.class);
			logger.debug("enter execute.");

			logger.info("checking billings.");
			try {
				BillingAlarmLocalHome home = BillingAlarmUtil.getLocalHome();
				Collection<BillingAlarmLocal> bas = home.findAll();
				CloudUserLocalHome cloudUserHome = CloudUserUtil.getLocalHome();

				for (BillingAlarmLocal ba : bas) {
					logger.debug("start checking" + ba.getAlarmId() + ".");
					// An alarm whose valid flag is 0 is skipped, and any other value counts as
					// enabled.
					if (ba.getValidFlg().shortValue() == 0) {
						logger.debug(ba.getAlarmId() + " is disabled.");
						continue;
					}
					
					CloudUserLocal user = cloudUserHome.findByPrimaryKey(new CloudUserPK(ba.getCloudUserId()));
					
					// Each alarm gets its own CloudWatch client, built from its cloud user's keys
					// and the configured endpoint. The client is shut down when the alarm is
					// skipped and in the finally block after the query.
					AWSCredentials credentials = new BasicAWSCredentials(user.getAccessKey(), user.getSecretKey());
					AmazonCloudWatchClient client = new AmazonCloudWatchClient(credentials);
					client.setEndpoint(CloudPropertyConstants.aws_cloudwatch_endpoint.value());
					

					// An alarm with no notify group has nowhere to send a notice, so it is skipped
					// before CloudWatch is queried.
					if (null == ba.getNotifyGroupId() || ba.getNotifyGroupId().isEmpty()) {
						client.shutdown();
						continue;
					}

					OutputBasicInfo notice = new OutputBasicInfo();
					notice.setPluginId(pluginId);
					notice.setApplication(ba.getApplication());
					notice.setMonitorId(ba.getAlarmId());
					notice.setFacilityId(facilityID);
					notice.setScopeText(scopeText);
					notice.setMessageId("001");
					if (ba.getApplication() == null)
						notice.setApplication("Billing Alerts");

					GetMetricStatisticsRequest getMetricStatisticsRequest = new GetMetricStatisticsRequest();
					getMetricStatisticsRequest.withNamespace("AWS/Billing");
					getMetricStatisticsRequest.withMetricName("EstimatedCharges");
					// The window reaches back one day. The lenient calendar rolls day 0 into the
					// previous year, so on Jan 1 the start becomes Dec 31.
					GregorianCalendar start = new GregorianCalendar();
					start.set(GregorianCalendar.DAY_OF_YEAR, start.get(GregorianCalendar.DAY_OF_YEAR) - 1);
					getMetricStatisticsRequest.withStartTime(start.getTime());
					getMetricStatisticsRequest.withEndTime(new GregorianCalendar().getTime());
					// Datapoints are grouped into 360-second periods, and each period reports its
					// maximum estimated charge.
					getMetricStatisticsRequest.withPeriod(60 * 6);
					getMetricStatisticsRequest.withStatistics("Maximum");
					// A null or "Total" target queries the account-wide USD charge. Any other
					// target is sent as the ServiceName dimension together with the currency.
					if ("Total".equals(ba.getTarget()) || ba.getTarget() == null) {
						getMetricStatisticsRequest.withDimensions(new Dimension()
						.withName("Currency").withValue("USD"));
					} else {
						getMetricStatisticsRequest.withDimensions(
								new Dimension()
								.withName("ServiceName").withValue(ba.getTarget()), 
								new Dimension()
								.withName("Currency").withValue("USD"));
					}

					try {
						GetMetricStatisticsResult resutlt = client.getMetricStatistics(getMetricStatisticsRequest);
						Datapoint maxPoint = null;

						// Keeps the datapoint with the latest timestamp, not the highest value.
						// For example, points at 10:00 with 40.0 and at 10:06 with 38.0 yield
						// 38.0.
						for (Datapoint dataPoint : resutlt.getDatapoints()) {
							if (null == maxPoint) {
								maxPoint = dataPoint;
							} else {
								if (maxPoint.getTimestamp().before(dataPoint.getTimestamp()))
									maxPoint = dataPoint;
							}
						}

						if (null != maxPoint) {
							String message = Messages.getString("cloud.billingalarm.message.notify",
									new Object[]{ String.valueOf(maxPoint.getMaximum()) });
							notice.setMessage(message);
							String messageOrg = Messages.getString("cloud.billingalarm.message.notify.org",
									new Object[] {String.valueOf(maxPoint.getMaximum()),
									((SimpleDateFormat) format.clone()).format(maxPoint.getTimestamp().getTime()) });
							notice.setMessageOrg(messageOrg);
							// Limits are compared strictly. With warn 100 and info 50, a charge of
							// 120 gives priority 0, 75 gives 2, and exactly 50 gives 3.
							if (ba.getThresholdWarnLimit() < maxPoint.getMaximum()) {
								notice.setPriority(0);
							} else if (ba.getThresholdInfoLimit() < maxPoint.getMaximum()) {
								notice.setPriority(2);
							} else {
								notice.setPriority(3);
							}
							notice.setGenerationDate(maxPoint.getTimestamp().getTime());
						} else {
							// When the window has no datapoints, the notice is sent at priority 1
							// and dated with the current time.
							notice.setPriority(1);
							String message = Messages.getString("cloud.billingalarm.message.notify.no_data",
									new Object[] { ba.getTarget() });
							notice.setMessage(message);
							notice.setMessageOrg(message);
							notice.setGenerationDate((new Date()).getTime());
						}

						// notice
						NotifyControllerUtil.getLocalHome().create().notify(notice, ba.getNotifyGroupId());

						logger.debug(ba.getAlarmId() + " is notifyed.");
					} catch (Exception e) {
						// unknowned
						notice.setPriority(1);
						// A failure in the query or in the notify call becomes a priority-1 notice
						// carrying the exception class name, its message and the full stack trace.
						notice.setMessage(e.getClass().getName());
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						PrintWriter pw = new PrintWriter(os);
						e.printStackTrace(pw);
						pw.flush();
						notice.setMessageOrg(e.getMessage() + "\n" + new String(os.toByteArray()));
						notice.setGenerationDate((new Date()).getTime());

						// notice
						try {
							NotifyControllerUtil.getLocalHome().create().notify(notice, ba.getNotifyGroupId());

							logger.debug(ba.getAlarmId() + " is unknowned.");
						} catch (Exception e1) {
							logger.error("fail to notify " + ba.getAlarmId() + ".");
							// If even this notice cannot be sent, the job aborts, and the
							// remaining alarms are not checked in this run.
							throw new JobExecutionException(e1);
						}
					} finally {
						client.shutdown();
					}
				}
			} catch (JobExecutionException e) {
				// A JobExecutionException passes through unchanged, and any other failure, such as
				// a lookup or finder error, is wrapped so Quartz sees a job failure.
				throw e;
			} catch (Exception e) {
				throw new JobExecutionException(e);
			}

			logger.debug("leave execute.");
		}
	}


	/**
	 * One instance is shared by all callers, and getService creates a new one only if the field is
	 * null.
	 */
	private static AlarmService as = new AlarmServiceImpl();
	public static AlarmService getService()	{
		if (null == as) {
			as = new AlarmServiceImpl();
		}
		return as;
	}
}
