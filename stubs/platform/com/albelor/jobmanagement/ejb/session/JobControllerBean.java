// Stands in for the job engine of the platform (see JobControllerBean).
package com.albelor.jobmanagement.ejb.session;

import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.jobmanagement.bean.JobInfo;
import com.albelor.jobmanagement.bean.JobParameterInfo;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.bean.JobTriggerInfo;
import com.albelor.notify.bean.OutputBasicInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stands in for the job engine (job units, their jobs and job runs on agents). It keeps in memory
 * the job units of the file that the setting jobunits_file names and those it is given, and runs a
 * job to its end at once, with no agent; a run is known by its session ID until the manager stops.
 */
public class JobControllerBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	private static Log m_log = LogFactory.getLog(JobControllerBean.class);

	/** job units by job unit ID */
	private static final Map<String, JobTreeItem> jobunits = new TreeMap<String, JobTreeItem>();

	/** "jobunitId/jobId" of each ended run, by session ID */
	private static final Map<String, String> endedRuns = new ConcurrentHashMap<String, String>();

	private static final AtomicLong sessionCount = new AtomicLong();

	static {
		String path = CloudPropertyConstants.jobunits_file.value();
		if (!path.isEmpty()) {
			Properties file = new Properties();
			try (InputStream in = new FileInputStream(path)) {
				file.load(in);
				for (String key : file.stringPropertyNames()) {
					if (key.endsWith(".jobs")) {
						String jobunitId = key.substring(0, key.length() - ".jobs".length());
						JobTreeItem jobunit = item(jobunitId);
						for (String jobId : file.getProperty(key).split(",")) {
							jobunit.getChildren().add(item(jobId.trim()));
						}
						for (String paramId : file.getProperty(jobunitId + ".params", "").split(",")) {
							if (!paramId.trim().isEmpty()) {
								JobParameterInfo param = new JobParameterInfo();
								param.setParamId(paramId.trim());
								jobunit.getData().getParam().add(param);
							}
						}
						jobunits.put(jobunitId, jobunit);
					}
				}
				m_log.info("job units " + jobunits.keySet() + " read from " + path);
			} catch (IOException e) {
				m_log.warn("job units not read: " + path, e);
			}
		}
	}

	public void ejbCreate() {
	}
	@Override
	public void setSessionContext(SessionContext ctx) {
	}
	@Override
	public void ejbActivate() {
	}
	@Override
	public void ejbPassivate() {
	}
	@Override
	public void ejbRemove() {
	}

	/**
	 * The top item holds one item, the composite, which holds the job units.
	 */
	public JobTreeItem getJobTree(boolean treeOnly, Locale locale) {
		JobTreeItem composite = new JobTreeItem();
		synchronized (jobunits) {
			composite.getChildren().addAll(jobunits.values());
		}
		JobTreeItem top = new JobTreeItem();
		top.getChildren().add(composite);
		return top;
	}

	/**
	 * The job units are kept in full, so the info is the full one.
	 */
	public JobInfo getJobFull(JobInfo info) {
		return info;
	}

	/**
	 * Keeps the job unit in place of the one with the same ID.
	 */
	public void replaceJobunit(JobTreeItem jobunit) {
		synchronized (jobunits) {
			jobunits.put(jobunit.getData().getId(), jobunit);
		}
	}

	/**
	 * Runs the job (or the job unit itself) to its end.
	 * @return the session ID of the run
	 * @throws FinderException no such job unit or job
	 */
	public String runJob(String jobunitId, String jobId, OutputBasicInfo info, JobTriggerInfo triggerInfo) throws FinderException {
		JobTreeItem jobunit;
		synchronized (jobunits) {
			jobunit = jobunits.get(jobunitId);
		}
		if (jobunit == null || find(jobunit, jobId) == null) {
			throw new FinderException("jobunitId : " + jobunitId + ", jobId : " + jobId + " not found.");
		}
		String sessionId = String.format("%tY%<tm%<td%<tH%<tM%<tS-%03d", System.currentTimeMillis(), sessionCount.incrementAndGet() % 1000);
		endedRuns.put(sessionId, jobunitId + "/" + jobId);
		m_log.info("runJob : sessionId=" + sessionId + ", jobunitId=" + jobunitId + ", jobId=" + jobId
				+ ", facilityId=" + info.getFacilityId() + ", trigger=" + triggerInfo.getTrigger_info() + " : ended");
		return sessionId;
	}

	/**
	 * Whether the run of this session was of that job and has ended.
	 */
	public static boolean isEnded(String sessionId, String jobunitId, String jobId) {
		return (jobunitId + "/" + jobId).equals(endedRuns.get(sessionId));
	}

	private static JobTreeItem item(String id) {
		JobInfo info = new JobInfo();
		info.setId(id);
		JobTreeItem item = new JobTreeItem();
		item.setData(info);
		return item;
	}

	private static JobTreeItem find(JobTreeItem item, String jobId) {
		if (jobId.equals(item.getData().getId())) {
			return item;
		}
		for (JobTreeItem child : item.getChildren()) {
			JobTreeItem found = find(child, jobId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
