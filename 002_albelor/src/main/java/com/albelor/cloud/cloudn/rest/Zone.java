/*
 * Holds one availability zone record as public fields, bound to an XML root element named zone,
 * and renders it as a single line of text.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@XmlRootElement(name = "zone")
@NonNullByDefault(false)
public class Zone {
	public String allocationstate;
	public String dhcpprovider;
	public String domain;
	public String domainid;
	public String domainname;
	public String id;
	public String localstorageenabled;
	public String name;
	public String networktype;
	public String securitygroupsenabled;
	public String zonetoken;
	public String created;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("zone [allocationstate :").append(allocationstate).append(",");
		builder.append("dhcpprovider :").append(dhcpprovider).append(",");
		builder.append("domain :").append(domain).append(",");
		builder.append("domainid :").append(domainid).append(",");
		builder.append("domainname :").append(domainname).append(",");
		builder.append("id :").append(id).append(",");
		builder.append("localstorageenabled :").append(localstorageenabled).append(",");
		builder.append("name :").append(name).append(",");
		builder.append("networktype :").append(networktype).append(",");
		builder.append("securitygroupsenabled :").append(securitygroupsenabled).append(",");
		builder.append("zonetoken :").append(zonetoken).append(",");
		builder.append("created :").append(created).append(",");
		builder.append("]");
		return builder.toString();
	}
}
