/*
 * Binds an asynchronous job result: errorcode and errortext, plus virtualmachine and template
 * elements, each null when absent.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="jobresult")
public class JobResult {
	public Integer errorcode;
	public String errortext;
	public VirtualMachine virtualmachine;
	public Template template;
}
