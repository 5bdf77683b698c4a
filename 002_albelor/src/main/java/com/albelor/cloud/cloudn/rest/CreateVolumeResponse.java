/*
 * Binds the volume creation reply: the cloud-stack-version attribute plus jobid and id, each null
 * when absent.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="createvolumeresponse")
public class CreateVolumeResponse extends CloudnResponse {
	
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	public String jobid;
	public String id;
	
	

	/**
	 * Adds no separator between the two fields, e.g. jobid j1 and id v2 print as
	 * "createvolumeresponse [jobid :j1id :v2]".
	 */
	@Override
	public String toString() {
		return "createvolumeresponse ["
						+ "jobid :" + jobid
						+ "id :" + id
						+ "]";
				}

}
