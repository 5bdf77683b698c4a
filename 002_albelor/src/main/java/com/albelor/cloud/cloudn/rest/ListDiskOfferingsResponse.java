/*
 * Binds the disk offering list: the cloud-stack-version attribute, a count, and one DiskOffering
 * per diskoffering element.
 */
package com.albelor.cloud.cloudn.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="listdiskofferingsresponse")
public class ListDiskOfferingsResponse extends CloudnResponse {
	@XmlAttribute(name="cloud-stack-version")
	public String cloud_stack_version;
	/**
	 * Being an int, count reads 0 when the reply has no count element.
	 */
	public int count;
	/**
	 * This list has no initializer, so it stays null when the reply holds no diskoffering element,
	 * unlike ListOSTypesResponse, whose list starts empty.
	 */
	@XmlElement(name="diskoffering")
	public List<DiskOffering> diskOfferings;
	@XmlRootElement(name="diskoffering")
	public static class DiskOffering {
		public String id;
		public String name;
		public String displaytext;
		/**
		 * Being an int, disksize reads 0 when the element is missing.
		 */
		public int disksize;
		public String created;
		public String storagetype;
		public String tags;
		public String domainid;
		public String domain;
		public String iscustomized;
		
	}
}
