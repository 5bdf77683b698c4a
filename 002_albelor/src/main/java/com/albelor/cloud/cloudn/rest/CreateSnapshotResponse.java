/*
 * Binds the snapshot creation reply: the cloud-stack-version attribute plus id and jobid, each
 * left null when absent.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="createsnapshotresponse")
public class CreateSnapshotResponse extends CloudnResponse {
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	
	public String id;
	public String jobid;

}
