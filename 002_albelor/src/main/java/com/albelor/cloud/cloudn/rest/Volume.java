/*
 * Holds one storage volume record as public fields, bound to an XML root element named volume, and
 * renders the record as a single line of text. Any field can be read or set directly. No field is
 * checked or derived.
 */
package com.albelor.cloud.cloudn.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Turns off the package-wide non-null default, so every field here may stay null when a response
 * omits it.
 */
@XmlRootElement(name = "volume")
@NonNullByDefault(false)
public class Volume {
	public String id;
	public String name;
	public String zoneid;
	public String zonename;
	public String type;
	/**
	 * Integer rather than int, so a missing device number stays null instead of becoming 0.
	 */
	public Integer deviceid;
	public String virtualmachineid;
	public String vmname;
	public String vmdisplayname;
	public String vmstate;
	public String size;
	public String created;
	public String state;
	public String account;
	public String domainid;
	public String domain;
	public String storagetype;
	public String storage;
	public String attached;
	public String destroyed;
	public String serviceofferingid;
	public String serviceofferingname;
	public String serviceofferingdisplaytext;
	public String isextractable;
	/**
	 * The list is printed through its own toString, so the output for each entry depends on the
	 * Tag class.
	 */
	public List<Tag> tags;
	public String diskofferingid;
	public String diskofferingname;
	public String diskofferingdisplaytext;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("volume [id :").append(id).append(",");
		builder.append("name :").append(name).append(",");
		builder.append("zoneid :").append(zoneid).append(",");
		builder.append("zonename :").append(zonename).append(",");
		builder.append("type :").append(type).append(",");
		builder.append("deviceid :").append(deviceid).append(",");
		builder.append("virtualmachineid :").append(virtualmachineid).append(",");
		builder.append("vmname :").append(vmname).append(",");
		builder.append("vmdisplayname :").append(vmdisplayname).append(",");
		builder.append("vmstate :").append(vmstate).append(",");
		builder.append("size :").append(size).append(",");
		builder.append("created :").append(created).append(",");
		builder.append("state :").append(state).append(",");
		builder.append("account :").append(account).append(",");
		builder.append("domainid :").append(domainid).append(",");
		builder.append("domain :").append(domain).append(",");
		builder.append("storagetype :").append(storagetype).append(",");
		builder.append("storage :").append(storage).append(",");
		builder.append("attached :").append(attached).append(",");
		builder.append("destroyed :").append(destroyed).append(",");
		builder.append("serviceofferingid :").append(serviceofferingid).append(",");
		builder.append("serviceofferingname :").append(serviceofferingname).append(",");
		builder.append("serviceofferingdisplaytext :").append(serviceofferingdisplaytext).append(",");
		builder.append("isextractable :").append(isextractable).append(",");
		builder.append("tags :").append(tags).append(",");
		builder.append("diskofferingid :").append(diskofferingid).append(",");
		builder.append("diskofferingname :").append(diskofferingname).append(",");
		builder.append("diskofferingdisplaytext :").append(diskofferingdisplaytext).append(",");
		// The last field also carries its comma, so the text always ends in ",]".
		builder.append("]");
		return builder.toString();
	}
}
