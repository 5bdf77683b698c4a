/*
 * Binds the network list reply: the cloud-stack-version attribute, a count and a list of Network
 * entries.
 */
package com.albelor.cloud.cloudn.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="listnetworksresponse")
public class ListNetworksResponse extends CloudnResponse {
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	
	public int count;
	
	public List<Network> network = new ArrayList<>();



	

	

	
}
