/*
 * Binds the snapshot deletion reply, whose only field is jobid; toString prints it inside
 * brackets.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="deletesnapshotresponse")
public class DeleteSnapshotResponse extends CloudnResponse {
	public String jobid;
	
	

	@Override
	public String toString() {
		return "deletesnapshotresponse ["
						+ "jobid :" + jobid
						+ "]";
				}

}
