/*
 * Binds the volume detach reply, whose only field is jobid; toString prints it inside brackets.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="detachvolumeresponse")
public class DetachVolumeResponse extends CloudnResponse {
	public String jobid;
	
	

	@Override
	public String toString() {
		return "detachvolumeresponse ["
						+ "jobid :" + jobid
						+ "]";
				}

}
