/*
 * Holds volumeid, account and domainid for a snapshot call; only volumeid has a chaining setter,
 * so the other two are assigned directly.
 */
package com.albelor.cloud.cloudn.rest;

import com.albelor.cloud.cloudn.rest.api.MarshalParam;

import org.eclipse.jdt.annotation.NonNullByDefault;

@MarshalParam
@NonNullByDefault(false)
public class CreateSnapshotRequest {

	
	public String volumeid;
	public String account;
	public String domainid;
	
	
	public CreateSnapshotRequest withVolumeid(String s){ this.volumeid = s;return this;}

}
