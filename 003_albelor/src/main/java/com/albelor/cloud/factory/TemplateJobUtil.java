/*
 * Runs one job of a named jobunit for a facility, either on the calling thread or handed to
 * SessionService. The jobunit's parameters are first filled from template arguments, and optional
 * listeners are told before the run and after it ends. A run goes asyncExecute or syncExecute,
 * then JobExecutor.syncExecute, then executeJob, which returns the session id that the end-of-job
 * poll uses. InternalEventNotifier is separate: a Callable that builds one notification for a
 * facility and queues it through AsyncWorkerPlugin.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.Messages;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.TemplateJobsArgument;
import com.albelor.cloud.commons.CloudConstants;
import com.albelor.cloud.commons.CloudPropertyConstants;
import com.albelor.cloud.util.JobControllerBeanWrapper;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidObjectPrivilege;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.JobInfoNotFound;
import com.albelor.fault.JobInvalid;
import com.albelor.fault.JobMasterNotFound;
import com.albelor.fault.JobSessionDuplicate;
import com.albelor.fault.NotifyNotFound;
import com.albelor.fault.UserNotFound;
import com.albelor.jobmanagement.bean.JobInfo;
import com.albelor.jobmanagement.bean.JobParameterInfo;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.bean.JobTriggerInfo;
import com.albelor.jobmanagement.bean.JobTriggerTypeConstant;
import com.albelor.jobmanagement.session.JobControllerBean;
import com.albelor.jobmanagement.util.JobUtil;
import com.albelor.notify.bean.OutputBasicInfo;
import com.albelor.notify.factory.NotifyEventTaskFactory;
import com.albelor.plugin.impl.AsyncWorkerPlugin;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.session.RepositoryControllerBean;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class TemplateJobUtil implements CloudConstants {

	/**
	 * Returns at once; any exception from the job or the listeners is only logged inside the
	 * SessionService task and never reaches the caller.
	 */
	public static void asyncExecute(String facilityId, String jobunitId, String jobId,
			List<TemplateJobsArgument> arguments, JobEventListener beforeExecute, JobEventListener afterExecute) {
		JobExecutor jobExecutor = new JobExecutor(facilityId, jobunitId, jobId, arguments, beforeExecute, afterExecute);
		jobExecutor.asyncExecute();
	}

	public static void syncExecute(String facilityId, String jobunitId, String jobId,
			List<TemplateJobsArgument> arguments, JobEventListener beforeExecute, JobEventListener afterExecute)
			throws Exception {
		JobExecutor jobExecutor = new JobExecutor(facilityId, jobunitId, jobId, arguments, beforeExecute, afterExecute);
		jobExecutor.syncExecute();
	}

	private static class JobExecutor {
		private String facilityId;
		private String jobunitId;
		private String jobId;
		private List<TemplateJobsArgument> arguments;
		private JobEventListener beforeExecute;
		private JobEventListener afterExecute;

		public JobExecutor(String facilityId, String jobunitId, String jobId,
				List<TemplateJobsArgument> arguments, JobEventListener beforeExecute, JobEventListener afterExecute) {
			this.jobunitId = jobunitId;
			this.jobId = jobId;
			this.facilityId = facilityId;
			this.arguments = arguments;
			this.beforeExecute = beforeExecute;
			this.afterExecute = afterExecute;
		}

		/**
		 * Runs syncExecute inside SessionService.execute, so failures are logged there rather than
		 * thrown.
		 */
		public void asyncExecute() {
			SessionService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						syncExecute();
					} catch (Exception e) {
						Logger.getLogger(getClass()).error(e.getMessage(), e);
					}
				}
			});
		}

		/**
		 * When afterExecute is null, this returns as soon as runJob has started the job and does
		 * not wait for it to end.
		 */
		public void syncExecute() throws Exception {
			Logger logger = Logger.getLogger(getClass());

			if (beforeExecute != null) {
				beforeExecute.jobEventOccurerd(facilityId, jobunitId, jobId);
			}

			String sessionId = executeJob();

			if (afterExecute != null) {
				// Both poll limits come from properties. For example, with count 3 and interval
				// 1000, the job is checked up to three times with a 1000 ms sleep between checks,
				// so the wait is about two seconds. If the count is 0 or less, the loop never runs
				// and afterExecute is never called, with no error.
				int maxCount = Integer.parseInt(CloudPropertyConstants.templatejob_endcheck_count.value());
				long interval = Long.parseLong(CloudPropertyConstants.templatejob_endcheck_interval.value());

				// Poll until the job has ended, then notify the listener
				for (int i = 0; i < maxCount; i++) {
					logger.debug("try to check end of job. facilityId:" + facilityId + ",jobId:" + jobId + ",sessionId:" + sessionId + " "
							+ (i + 1) + "/" + maxCount + " time.");
					if (JobUtil.isRunJob(sessionId, jobunitId, jobId) == false) {
						afterExecute.jobEventOccurerd(facilityId, jobunitId, jobId);
						return;
					}
					// On the last attempt the method throws instead of sleeping, so no time is
					// wasted after the final check.
					if ((i + 1) >= maxCount) {
						throw new CloudManagerFault("timed out waiting for end of job.");
					}
					Thread.sleep(interval);
				}
			}
		}

		/**
		 * Searches the job tree only at the level under the root's first child for an item whose
		 * id equals jobunitId. The first match is used.
		 */
		private String executeJob()
				throws CloudManagerFault, NotifyNotFound, HinemosUnknown, JobMasterNotFound, UserNotFound, InvalidRole,
				JobInvalid, InvalidObjectPrivilege, FacilityNotFound, JobInfoNotFound, JobSessionDuplicate {
			Logger logger = Logger.getLogger(getClass());
			logger.debug("runJob : jobunitId=" + jobunitId + ", jobId=" + jobId + ", facilityId=" + facilityId);
			JobControllerBean bean = JobControllerBeanWrapper.bean();
			JobTreeItem root = bean.getJobTree(null, true, Locale.getDefault());
			JobTreeItem awsRoot = null;
			for (JobTreeItem item : root.getChildren().get(0).getChildren()) {
				if (item.getData().getId().equals(jobunitId)) {
					awsRoot = item;
					break;
				}
			}
			if (awsRoot != null) {
				// The tree item holds only summary data, so the full JobInfo is loaded to get at
				// its parameter list.
				JobInfo jobInfo = bean.getJobFull(awsRoot.getData());
				awsRoot.setData(jobInfo);
				List<JobParameterInfo> paramList = jobInfo.getParam();
				// A parameter is matched by the id jobunitId + "_" + the argument's job id; for
				// jobunit U1 and argument job J2 the parameter id is U1_J2. If several arguments
				// match, the last one wins. The jobunit is registered again only when there are
				// arguments and a parameter list.
				if (paramList != null && arguments != null && arguments.size() > 0) {
					for (JobParameterInfo param : paramList) {
						for (TemplateJobsArgument arg : arguments ) {
							if (param.getParamId().equals(jobunitId + "_" + arg.getJobId())) {
								param.setValue(arg.getArg());
							}
						}
					}
					awsRoot.setData(jobInfo);
					bean.registerJobunit(awsRoot);
				}

				// The run is recorded as a manual trigger, and OutputBasicInfo carries only the
				// target facility.
				JobTriggerInfo triggerInfo = new JobTriggerInfo();
				triggerInfo.setTrigger_info(JobTriggerTypeConstant.STRING_MANUAL);
				triggerInfo.setTrigger_type(2);
				OutputBasicInfo info = new OutputBasicInfo();
				info.setFacilityId(facilityId);
				return bean.runJob(jobunitId, jobId, info, triggerInfo);
			} else {
				// A missing jobunit stops the run before anything is started.
				throw new CloudManagerFault("Jobunit AWS not found.");
			}
		}
	}

	/**
	 * Called with the same facility, jobunit and job ids for both the before and after events.
	 * Exceptions it throws end syncExecute.
	 */
	public static interface JobEventListener {
		void jobEventOccurerd(String facilityId, String jobunitId, String jobId) throws Exception;
	}

	/**
	 * Builds a notification with a fixed monitor id, message id and priority, and takes its scope
	 * text from the node's facility name. Any exception is logged and turned into false, so a
	 * result of true means the task was queued, not that it was delivered.
	 */
	public static class InternalEventNotifier implements Callable<Boolean> {

		private static final String MONITOR_ID = "SYS";

		/**
		 * Looked up once when the class is initialised and shared by every notifier.
		 */
		private static final String APPLICATION = Messages.messages().getString("cloud.template.message.notify.application");

		private static final String MESSAGE_ID = "001";

		private static final int PRIORITY = 2;

		private String pluginId;
		private String facilityId;
		private String message;

		public InternalEventNotifier(String pluginId, String facilityId, String message) {
			this.pluginId = pluginId;
			this.facilityId = facilityId;
			this.message = message;
		}

		@Override
		public Boolean call() throws Exception {

			try {
				OutputBasicInfo output = new OutputBasicInfo();

				output.setPluginId(pluginId);
				output.setMonitorId(MONITOR_ID);
				output.setFacilityId(facilityId);

				RepositoryControllerBean repositoryLocal = new RepositoryControllerBean();
				// If the facility can't be resolved to a node, the exception is caught below and
				// no notification is queued.
				NodeInfo nodeInfo = repositoryLocal.getNode(facilityId);
				output.setScopeText(nodeInfo.getFacilityName());

				output.setApplication(APPLICATION);
				output.setMessageId(MESSAGE_ID);
				output.setMessage(message);

				output.setPriority(PRIORITY);
				output.setGenerationDate(new Date().getTime());

				AsyncWorkerPlugin.addTask(NotifyEventTaskFactory.class.getSimpleName(), output, false);
			} catch (Exception e) {
				Logger logger = Logger.getLogger(TemplateJobUtil.class);
				logger.error(e.getMessage(), e);
				return false;
			}
			return true;
		}

	}

}
