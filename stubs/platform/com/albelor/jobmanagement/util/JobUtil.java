// Stands in for the job engine of the platform (see JobControllerBean).
package com.albelor.jobmanagement.util;

import com.albelor.jobmanagement.ejb.session.JobControllerBean;

/**
 * Stands in for the job engine's queries on job runs (see JobControllerBean).
 */
public class JobUtil {
	/**
	 * Whether the run of this session was of that job and has ended.
	 */
	public static boolean isRunJob(String sessionId, String jobunitId, String jobId) {
		return JobControllerBean.isEnded(sessionId, jobunitId, jobId);
	}
}
