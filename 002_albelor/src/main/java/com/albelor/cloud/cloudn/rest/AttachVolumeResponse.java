/*
 * Holds the XML reply to attaching a volume: JAXB fills the public jobid field, and toString
 * prints it inside brackets.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="attachvolumeresponse")
public class AttachVolumeResponse extends CloudnResponse {
	public String jobid;
	

	
	@Override
	public String toString() {
		return "attachvolumeresponse ["
						+ "jobid :" + jobid
						+ "]";
				}
	
}
