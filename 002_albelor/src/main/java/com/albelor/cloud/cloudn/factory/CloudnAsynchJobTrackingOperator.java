/*
 * Tracks asynchronous job ids per key tuple in one shared static map, and turns job query
 * responses into typed results. registJobId stores an id with its registration time. findJobId
 * returns the id while it is younger than KEEP_TRACKING_JOB_ID_PERIOD and otherwise fails with
 * JOB_ID_UNREGISTERED. cleanup drops expired entries, oldest first. Every map access synchronizes
 * on the map itself.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.cloudn.ErrorCode;
import com.albelor.cloud.cloudn.rest.CloudnCompute;
import com.albelor.cloud.cloudn.rest.QueryAsyncJobResultResponse;
import com.albelor.cloud.cloudn.util.CloudnConstants;
import com.albelor.cloud.util.Tuple;
import com.albelor.ws.cloudn.AttachStorageResult;
import com.albelor.ws.cloudn.DeleteInstanceResult;
import com.albelor.ws.cloudn.JobResult;
import com.albelor.ws.cloudn.PasswordResult;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Cloudn非同期処理のジョブ情報トラッキング。
 * </p>
 *
 *
 */
public class CloudnAsynchJobTrackingOperator {
    /**
     * Insertion order also serves as age order, because registJobId removes a key before putting
     * it back; cleanup relies on that order.
     */
    private static LinkedHashMap<Tuple, JobId> jobIdMap = new LinkedHashMap<>();

    public static void registJobId(Tuple tuple, String jobId) {
        cleanup();

        synchronized (jobIdMap) {
            // Removing first moves a re-registered tuple to the end, since a plain put on an
            // existing key keeps its old position.
            if(jobIdMap.containsKey(tuple)) {
                jobIdMap.remove(tuple);
            }

            jobIdMap.put(tuple, new JobId(jobId, new Date()));
        }
    }

    public static String findJobId(Tuple tuple) throws CloudManagerFault {
        boolean isAvaillable = true;

        String jobId = null;
        synchronized (jobIdMap) {
            if (jobIdMap.containsKey(tuple)) {
                // Age is a difference in milliseconds; an entry whose age exactly equals the
                // period is still returned.
                if((new Date().getTime() - jobIdMap.get(tuple).getRegistDate().getTime()) > CloudnConstants.KEEP_TRACKING_JOB_ID_PERIOD) {
                    isAvaillable = false;
                } else {
                    jobId = jobIdMap.get(tuple).id;
                }
            }
        }

        if(!isAvaillable) {
            // jobId stays null for an expired entry, so the fault below follows after the sweep.
            cleanup();
        }

        if (jobId == null) {
            // The fault message lists the tuple elements separated by single spaces and trims the
            // trailing one, e.g. (vm1, attach) becomes "vm1 attach".
            StringBuffer sb = new StringBuffer();
            for (Object o : tuple.toArray())
                sb.append(o.toString() + " ");
            if(sb.length() >= 1)
                sb.setLength(sb.length()-1);
            throw ErrorCode.JOB_ID_UNREGISTERED.cloudManagerFault(sb);
        }

        return jobId;
    }

    private static void cleanup() {
        synchronized (jobIdMap) {
            // 古い順
            for(Map.Entry<Tuple, JobId> entry : new LinkedHashMap<>(jobIdMap).entrySet()) {
                if((new Date().getTime() - entry.getValue().getRegistDate().getTime()) <= CloudnConstants.KEEP_TRACKING_JOB_ID_PERIOD)
                    break;

                jobIdMap.remove(entry.getKey());
            }
        }
    }

    public static class JobId {
        private String id;
        private Date registDate;

        public JobId(String id, Date registDate) {
            this.id = id;
            this.registDate = registDate;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Date getRegistDate() {
            return registDate;
        }

        public void setRegistDate(Date registDate) {
            this.registDate = registDate;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends JobResult> T getJobResult(CloudnCompute compute, String jobId, Class<T> clazz) throws CloudManagerFault {
        JobResult jobResult = null;

        QueryAsyncJobResultResponse response = compute.queryAsyncJobResult(jobId);

        // Only PasswordResult reads the payload, taking the password when jobresult and its
        // virtual machine are present; the other classes carry only status and error fields.
        if (clazz.equals(PasswordResult.class)) {
            PasswordResult result = new PasswordResult();
            if (response.jobresult != null && response.jobresult.virtualmachine != null)
                result.setPassword(response.jobresult.virtualmachine.password);
            jobResult = result;
        } else if (clazz.equals(AttachStorageResult.class)) {
            jobResult = new AttachStorageResult();
        } else if (clazz.equals(DeleteInstanceResult.class)) {
            jobResult = new DeleteInstanceResult();
        } else {
            jobResult = new JobResult() {};
        }

        // jobstatus must be a numeric string, or NumberFormatException propagates; error fields
        // are copied only for failure.
        jobResult.setStatusByCode(Integer.parseInt(response.jobstatus));
        if (jobResult.getStatus().equals(JobResult.JobStatus.failure)) {
            jobResult.setErrorCode(String.valueOf(response.jobresult.errorcode));
            jobResult.setErrorText(response.jobresult.errortext);
        }

        return (T)jobResult;
    }
}
