/*
 * Binds the destroy reply: the cloud-stack-version attribute and a jobid, each left null if the
 * reply omits it.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="destroyvirtualmachineresponse")
public class DestroyVirtualMachineResponse extends CloudnResponse {
	
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	
	public String jobid;
	

}
