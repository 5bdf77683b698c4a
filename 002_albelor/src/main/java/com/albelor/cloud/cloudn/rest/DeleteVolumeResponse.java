/*
 * Binds the volume deletion reply, whose success element is kept as a String, and toString prints
 * it inside brackets.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="deletevolumeresponse")
public class DeleteVolumeResponse extends CloudnResponse {
	
	public String success;
	
	

	@Override
	public String toString() {
		return "deletevolumeresponse ["
						+ "success :" + success
						+ "]";
				}

}
