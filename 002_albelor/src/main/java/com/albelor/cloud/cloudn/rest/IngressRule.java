/*
 * Binds one ingressrule element, with the same string fields and layout as EgressRule.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="ingressrule")
public class IngressRule {
	public String ruleid;	
	public String protocol;
	public String startport;
	public String endport;
	public String icmptype;
	public String icmpcode;
	public String cidr;	
	
	/**
	 * Each field is followed by a comma, including the last, so the output ends with "cidr :" plus
	 * its value and then ",]".
	 */
	@Override
	public String toString() {
		return "ingressrule ["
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
