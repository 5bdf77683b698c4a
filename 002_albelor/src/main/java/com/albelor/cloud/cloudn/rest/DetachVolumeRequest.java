/*
 * Holds the volume id, virtualmachineid and deviceid for a detach call; only id has a chaining
 * setter, withId, which returns this.
 */
package com.albelor.cloud.cloudn.rest;

import com.albelor.cloud.cloudn.rest.api.MarshalParam;

import org.eclipse.jdt.annotation.NonNullByDefault;

@MarshalParam
@NonNullByDefault(false)
public class DetachVolumeRequest extends RestApplicationRequest {
	
	public String id;
	
	public String virtualmachineid;

	public String deviceid;
	
	public DetachVolumeRequest withId(String s){ this.id = s;return this;}


}
