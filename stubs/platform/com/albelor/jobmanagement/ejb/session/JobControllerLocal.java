// Stands in for the job engine of the platform (see JobControllerBean).
package com.albelor.jobmanagement.ejb.session;

import com.albelor.jobmanagement.bean.JobInfo;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.bean.JobTriggerInfo;
import com.albelor.notify.bean.OutputBasicInfo;

import java.util.Locale;

import javax.ejb.FinderException;

/**
 * Stands in for the local interface of the job engine's controller (see JobControllerBean).
 */
public interface JobControllerLocal extends javax.ejb.EJBLocalObject {
	JobTreeItem getJobTree(boolean treeOnly, Locale locale);

	JobInfo getJobFull(JobInfo info);

	void replaceJobunit(JobTreeItem jobunit);

	String runJob(String jobunitId, String jobId, OutputBasicInfo info, JobTriggerInfo triggerInfo) throws FinderException;
}
