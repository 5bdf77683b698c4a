/*
 * Binds one egressrule element: its rule id, protocol, port range, ICMP type and code, and CIDR,
 * all kept as strings.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="egressrule")
public class EgressRule {
	public String ruleid;	
	public String protocol;
	public String startport;
	public String endport;
	public String icmptype;
	public String icmpcode;
	public String cidr;	
	
	@Override
	public String toString() {
		return "egressrule ["
						+ "ruleid :" + ruleid + ","
						+ "protocol :" + protocol + "," 
						+ "startport :" + startport + "," 
						+ "endport :" + endport + ","
						+ "icmptype :" + icmptype + ","
						+ "icmpcode :" + icmpcode + ","
						+ "cidr :" + cidr + ","
						+ "]";
				}
	
}
