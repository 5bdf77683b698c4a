/*
 * Binds the OS type list reply: the cloud-stack-version attribute, a count and one OSType per
 * ostype element.
 */
package com.albelor.cloud.cloudn.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="listostypesresponse")
public class ListOSTypesResponse extends CloudnResponse {
	
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	
	
	public int count;
	
	/**
	 * The list starts empty, so a reply with no ostype element leaves it empty rather than null.
	 */
	@XmlElement(name="ostype")
	public List<OSType> ostypes = new ArrayList<>();





	/**
	 * Each entry carries only an id, its category id and a description.
	 */
	public static class OSType {
		
		public String id;
		public String oscategoryid;
		public String description;
	}

}
