package com.albelor.ws.cloudn;

/**
 * Reuses JobResult unchanged as the typed result of a storage-attach query.
 */
public class AttachStorageResult extends JobResult {
}
