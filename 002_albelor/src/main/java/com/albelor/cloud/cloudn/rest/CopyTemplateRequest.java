/*
 * Carries the template id and the source and destination zone ids for a copy. Each with-method
 * sets one field and returns this, so calls chain, e.g. new
 * CopyTemplateRequest().withId(t).withDestzoneid(z).
 */
package com.albelor.cloud.cloudn.rest;

import com.albelor.cloud.cloudn.rest.api.MarshalParam;

import org.eclipse.jdt.annotation.NonNullByDefault;

@MarshalParam
@NonNullByDefault(false)
public class CopyTemplateRequest extends RestApplicationRequest {
	
	public String id;
	public String destzoneid;
	public String sourcezoneid;
	
	public CopyTemplateRequest withId(String s) { this.id = s; return this;}
	public CopyTemplateRequest withDestzoneid(String s) { this.destzoneid = s; return this;}
	public CopyTemplateRequest withSourcezoneid(String s) { this.sourcezoneid = s; return this;}
	

}
