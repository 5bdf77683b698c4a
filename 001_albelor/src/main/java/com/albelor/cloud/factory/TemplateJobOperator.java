/*
 * Runs jobs from the "AWS" jobunit and waits for agents, pairing each job with a caller-supplied
 * Starter operation. runJobAfterOperation and runJobBeforeOperation each start a background thread
 * that runs the operation and the job in a fixed order, and only log failures. The registAgent
 * methods and findAgentObserve poll AgentConnectUtil at an interval and up to a count read from
 * CloudPropertyConstants, where a count of 0 means no limit. InternalJob writes argument values
 * into the jobunit's parameters before each run, and InternalEventNotifier puts an event on the
 * notify queue when an agent cannot be reached.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.TemplateJobsArgument;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.util.Messages;
import com.albelor.commons.util.SendQueue;
import com.albelor.hinemosagent.util.AgentConnectUtil;
import com.albelor.jobmanagement.bean.JobInfo;
import com.albelor.jobmanagement.bean.JobParameterInfo;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.bean.JobTriggerInfo;
import com.albelor.jobmanagement.bean.JobTriggerTypeConstant;
import com.albelor.jobmanagement.ejb.session.JobControllerLocal;
import com.albelor.jobmanagement.ejb.session.JobControllerLocalHome;
import com.albelor.jobmanagement.ejb.session.JobControllerUtil;
import com.albelor.jobmanagement.util.JobUtil;
import com.albelor.notify.bean.OutputBasicInfo;
import com.albelor.repository.bean.FacilityTreeItem;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerLocalHome;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jboss.logging.Logger;

public class TemplateJobOperator {

	/**
	 * Returns as soon as the thread is started, so the caller never sees whether the operation or
	 * the job succeeded; failures appear only in the error log.
	 */
	public static void runJobAfterOperation(
			String facilityId, String jobId,
			List<TemplateJobsArgument> arguments,
			final Starter operationStarter) throws CloudManagerFault {
		final InternalJob internalJob = new InternalJob(facilityId, jobId, arguments);
		final JobStarter jobStarter = new JobStarter(internalJob);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Boolean executeFlg = operationStarter.start();
					// The job runs only if the operation returns true; a false result is turned
					// into a fault that is logged.
					if(!executeFlg){
						throw new CloudManagerFault("Operation failed. Job didn't execute.");
					}
					jobStarter.start();
				} catch (Exception e) {
					Logger logger = Logger.getLogger(TemplateJobOperator.class);
					logger.error(e.getMessage(), e);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Runs the job first, then polls JobUtil.isRunJob for the returned session and starts the
	 * operation once it reports true. The operation's own result is ignored.
	 */
	public static void runJobBeforeOperation(
			String facilityId, final String jobId,
			List<TemplateJobsArgument> arguments,
			final Starter operationStarter) throws CloudManagerFault {
		
		final InternalJob internalJob = new InternalJob(facilityId, jobId, arguments);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger logger = Logger.getLogger(TemplateJobOperator.class);
				try {
					// Both settings are parsed inside the try, so a non-numeric value is only
					// logged and neither the job nor the operation runs.
					int endcheck_count = Integer.parseInt(CloudPropertyConstants.templatejob_endcheck_count.value());
					long endcheck_interval = Long.parseLong(CloudPropertyConstants.templatejob_endcheck_interval.value());
					// InternalJob.execute returns the value from runJob, which is used here as the
					// session id to poll.
					String sessionId = internalJob.execute();
					for(int i=0; ; i++){
						logger.debug("It tries to check job end jobId: " +  jobId + " sessionId: " + sessionId + " " + (i+1) + "/" + endcheck_count + " time.");
						if (JobUtil.isRunJob(sessionId, "AWS", jobId)) {
							operationStarter.start();
							return;
						}
						// With endcheck_count 3, checks run for i = 0, 1 and 2 with two sleeps
						// between them, and the third failure throws; with 0 the loop never times
						// out.
						if(endcheck_count != 0 && (i+1) >= endcheck_count){
							throw new CloudManagerFault("It timed out. The end of the job wasn't able to be checked.");
						}
						Thread.sleep(endcheck_interval);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Fire-and-forget form of agent registration. It repeats sendManagerIp until it returns true
	 * or the count runs out, and only logs on timeout.
	 */
	public static void registAgent(final String facilityId) {
		
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger logger = Logger.getLogger(TemplateJobOperator.class);
				try {
					int count = 0;
					int connectionCount = Integer.parseInt(CloudPropertyConstants.agent_connection_count.value());
					long connectionInterval = Long.parseLong(CloudPropertyConstants.agent_connection_interval.value());

					for(;;){
						logger.debug("It tries to regist agent "+facilityId + " " + ++count + "/" + connectionCount + " time.");
						if(AgentConnectUtil.sendManagerIp(facilityId)){
							return;
						}
						if(connectionCount != 0 && count >= connectionCount){
							throw new CloudManagerFault("It timed out. Target agent doesn't exist.");
						}
						Thread.sleep(connectionInterval);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return;
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Blocking form that succeeds once checkAgentConnection returns true. On any failure,
	 * including its own timeout and an interrupted sleep, it queues an AGT_CONNECTION event and
	 * rethrows the failure wrapped in a CloudManagerFault.
	 */
	public static Boolean registAgentObserve(final String facilityId) throws CloudManagerFault {
		
		Logger logger = Logger.getLogger(TemplateJobOperator.class);
		try {
			int count = 0;
			int connectionCount = Integer.parseInt(CloudPropertyConstants.agent_connection_count.value());
			long connectionInterval = Long.parseLong(CloudPropertyConstants.agent_connection_interval.value());
			Boolean sendMessageState = false;

			for(;;){
				logger.debug("It tries to regist agent "+facilityId + " " + ++count + "/" + connectionCount + " time.");
				if(AgentConnectUtil.checkAgentConnection(facilityId)){
					return true;
				}
				// The manager IP is sent only until one send returns true; later rounds only check
				// the connection.
				if(!sendMessageState){
					sendMessageState = AgentConnectUtil.sendManagerIp(facilityId);
				}
				// count has already been incremented, so with agent_connection_count 5 the fifth
				// failed check leads here, after one last check if a send succeeded.
				if(connectionCount != 0 && count >= connectionCount){
					// 再度設定IP送信後、もう一度だけ状態確認
					if(sendMessageState && AgentConnectUtil.checkAgentConnection(facilityId)){
						return true;
					}
					throw new CloudManagerFault("It timed out. Target agent doesn't exist.");
				}
				Thread.sleep(connectionInterval);
			}
		} catch (Exception e) {
			Starter internalEventNotifier = new InternalEventNotifier("AGT_CONNECTION", facilityId, Messages.getString("cloud.template.message.agent_connection.error_message")); 
			internalEventNotifier.start();
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Polls the connection the same way but sends nothing and queues no event. Its own timeout
	 * fault is caught below and wrapped again.
	 */
	public static Boolean findAgentObserve(final String facilityId) throws CloudManagerFault {
		
		Logger logger = Logger.getLogger(TemplateJobOperator.class);
		try {
			int count = 0;
			int connectionCount = Integer.parseInt(CloudPropertyConstants.agent_connection_count.value());
			long connectionInterval = Long.parseLong(CloudPropertyConstants.agent_connection_interval.value());

			for(;;){
				logger.debug("It tries to find agent "+facilityId + " " + ++count + "/" + connectionCount + " time.");
				if(AgentConnectUtil.checkAgentConnection(facilityId)){
					return true;
				}
				if(connectionCount != 0 && count >= connectionCount){
					throw new CloudManagerFault("It timed out. Target agent doesn't exist.");
				}
				Thread.sleep(connectionInterval);
			}
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	/**
	 * Step run before or after a job; runJobAfterOperation requires true to go on.
	 */
	public interface Starter{
		public Boolean start() throws CloudManagerFault;
	}

	/**
	 * Adapts InternalJob to Starter. It drops the session id and returns true, or throws when the
	 * run fails.
	 */
	private static class JobStarter implements Starter{
		InternalJob job;
		public JobStarter(InternalJob job){
			this.job = job;
		}
		@Override
		public Boolean start() throws CloudManagerFault {
			try {
				job.execute();
				return true;
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
	}
	
	/**
	 * Holds one run request: the fixed jobunit "AWS", the target facility carried in info, a
	 * manual trigger, and the argument values to apply.
	 */
	private static class InternalJob {
		String jobunitId;
		String jobId;
		OutputBasicInfo info;
		JobTriggerInfo triggerInfo;
		List<TemplateJobsArgument> arguments;
		
		public InternalJob(String facilityId, String jobId, List<TemplateJobsArgument> arguments) {
			this.jobunitId = "AWS";
			this.jobId = jobId;
			this.info = new OutputBasicInfo();
			this.triggerInfo = new JobTriggerInfo();
			
			info.setFacilityId(facilityId);
			triggerInfo.setTrigger_info(JobTriggerTypeConstant.STRING_MANUAL);
			triggerInfo.setTrigger_type(2);
			this.arguments = arguments;
		}
		
		/**
		 * Loads the job tree, finds the "AWS" jobunit, applies the arguments, then runs the job
		 * and returns runJob's result.
		 */
		public String execute() throws CloudManagerFault {
			Logger logger = Logger.getLogger(TemplateJobOperator.class);
			logger.debug("runJob : jobunitId=" + jobunitId + ", jobId=" + jobId + ", info=" + info + ", triggerInfo=" + triggerInfo);
			try {
				JobControllerLocalHome home = JobControllerUtil.getLocalHome();
				JobControllerLocal local = home.create();
				JobTreeItem root = local.getJobTree(true, Locale.getDefault());
				JobTreeItem awsRoot = null;

				// 対象ジョブツリーを探す
				for (JobTreeItem item : ((JobTreeItem) root.getChildren().get(0)).getChildren()) {
					// Only the children of the root's first child are searched; if several match,
					// the last one is used.
					if (item.getData().getId().equals("AWS")) {
						awsRoot = item;
					}
				}

				if (awsRoot == null) {
					throw new CloudManagerFault("Jobunit AWS not found.");
				}

				@SuppressWarnings("unchecked")

				JobInfo info = local.getJobFull(awsRoot.getData());
				// The tree node is given the full JobInfo so that replaceJobunit below sends
				// complete data.
				awsRoot.setData(info);

				// 設定を変更
				List<JobParameterInfo> paramList = info.getParam();
				// The jobunit is replaced only when there are parameters and at least one
				// argument; otherwise the stored settings are used unchanged.
				if (paramList != null && arguments != null && arguments.size() > 0) {
					for (JobParameterInfo param : paramList) {
						for(TemplateJobsArgument arg: arguments) {
							// An argument with jobId "start" and arg "x" sets the parameter
							// "aws_start" to "x"; parameters with no match keep their values.
							if (param.getParamId().equals("aws_" + arg.getJobId())) {
								param.setValue(arg.getArg());
							}
						}
					}

					// 設定を反映
					info.setEdit(true);
					awsRoot.setData(info);
					local.replaceJobunit(awsRoot);
				}
				
				// this.info is the OutputBasicInfo holding the facility, not the local JobInfo
				// that shadows it above.
				return local.runJob(jobunitId, jobId, this.info, triggerInfo);
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
	}
	
	/**
	 * Starter that reports an event for one facility through the notify queue. Its constructor is
	 * package-private, so code outside this package cannot create one.
	 */
	public static class InternalEventNotifier implements Starter{

		private static final String MONITOR_ID = "SYS";
		private static final String APPLICATION = Messages.getString("cloud.template.message.notify.application");
		private static final String MESSAGE_ID = "001";
		private static final int PRIORITY = 2;
		
		private String pluginId;
		private String facilityId;
		private String message;
		
		InternalEventNotifier(String pluginId, String facilityId, String message) {
			this.pluginId = pluginId;
			this.facilityId = facilityId;
			this.message = message;
		}
		
		@Override
		public Boolean start() throws CloudManagerFault {
			try {
				// The event is built with fixed monitor id, message id, application and priority;
				// only the plugin id, facility and message vary.
				SendQueue messageQueue = new SendQueue("queue/albelorNotifyEvent");
				OutputBasicInfo output = new OutputBasicInfo();
				output.setPluginId(pluginId);
				output.setMonitorId(MONITOR_ID);
				output.setFacilityId(facilityId);
				RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
				RepositoryControllerLocal repositoryLocal = repositoryHome.create();
				// The scope text is the node's facility name, so a facility the repository cannot
				// return leads to the catch below and no event is queued.
				NodeInfo nodeInfo = repositoryLocal.getNode(facilityId);
				output.setScopeText(nodeInfo.getFacilityName());
				output.setApplication(APPLICATION);
				output.setMessageId(MESSAGE_ID);
				output.setMessage(message);
				output.setPriority(PRIORITY);
				output.setGenerationDate(new Date().getTime());
				messageQueue.put(output);
			} catch (Exception e) {
				Logger logger = Logger.getLogger(TemplateJobOperator.class);
				logger.error(e.getMessage(), e);
				// Failure is reported as false instead of a fault, so registAgentObserve still
				// throws its own fault after a failed notification.
				return false;
			}
			return true;		
		}
		
	}
	
	/**
	 * Builds a path of facility names joined by the separator, which is ">" unless one is given.
	 * An empty path results when no tree item is found or its type is 2.
	 */
	private static class ScopePath {
		private static final String SEPARATOR = ">";
		private String scopePath = "";
		String separator;
		
		ScopePath(String facilityId) throws Exception {
			this(facilityId, SEPARATOR);
		}
		
		ScopePath(String facilityId, String separator) throws Exception {
			this.separator = separator;
			RepositoryControllerLocalHome repositoryHome = RepositoryControllerUtil.getLocalHome();
			RepositoryControllerLocal repositoryLocal = repositoryHome.create();
			FacilityTreeItem treeItem = repositoryLocal.getExecTargetFacilityTree(facilityId, Locale.getDefault());
			
			if (treeItem == null) {
				return;
			}
			if (treeItem.getData().getFacilityType().intValue() == 2) {
				return;
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append(treeItem.getData().getFacilityName());
			// Only type 0 walks up the parents; any other type besides 2 yields just its own name.
			if (treeItem.getData().getFacilityType().intValue() == 0) {
				treeItem = treeItem.getParent();
				// Names are put in front until a parent of type 2 or the top is reached. For C
				// (type 0) under B, itself under A of type 2, the path becomes "B>C".
				while(treeItem != null && treeItem.getData().getFacilityType().intValue() != 2) {
					buffer.insert(0, separator);
					buffer.insert(0, treeItem.getData().getFacilityName());	
					treeItem = treeItem.getParent();
				}
				// The path ends with the separator, so the example above gives "B>C>".
				buffer.append(separator);
			}
			scopePath = buffer.toString();
		}
		
		@Override
		public String toString() {
			return scopePath;
		}
	}

}
