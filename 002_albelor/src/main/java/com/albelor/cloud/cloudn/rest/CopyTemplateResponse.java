/*
 * Binds the copy-template reply: the cloud-stack-version attribute and the id and jobid elements,
 * each null when omitted.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="copytemplateresponse")
public class CopyTemplateResponse extends CloudnResponse {
	
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	
	public String id;
	public String jobid;

	}
