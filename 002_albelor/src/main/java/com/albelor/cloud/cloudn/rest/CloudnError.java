/*
 * Binds an error reply: the cloud-stack-version attribute plus errorcode, cserrorcode and
 * errortext as strings, each null when the reply omits it.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="listtemplatesresponse")
public class CloudnError {
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;

	
	public String errorcode;
	public String cserrorcode;
	public String errortext;
	

	
}
