/*
 * Holds the parameters for deploying a virtual machine, marked @MarshalParam. Four fields start as
 * empty strings and the rest start as null.
 */
package com.albelor.cloud.cloudn.rest;

import com.albelor.cloud.cloudn.rest.api.MarshalParam;

import org.eclipse.jdt.annotation.NonNullByDefault;

@MarshalParam
@NonNullByDefault(false)
public class DeployVirtualMachineRequest extends RestApplicationRequest {
	
	/**
	 * Starts as "" rather than null, as do templateid, zoneid and networkids, so reading them
	 * before they are set never yields null.
	 */
	public String serviceofferingid="";
	public String templateid="";
	public String zoneid="";
	public String account;
	public String diskofferingid;
	public String displayname;
	public String domainid;
	public String group;
	public String keyboard;
	public String keypair;
	public String name;
	public String userdata; 
	/**
	 * This field is final, so every deploy request carries kvm and no caller can change it.
	 */
	public final String hypervisor = "kvm";
	public String networkids="";
	public String usedata;
	public String securitygroupids;
	public String securitygroupnames;
	public String iptonetworklist;
	public String affinitygroupnames;
	public String ipaddress;
	public String affinitygroupids;
	public String projectid;
	public String ip6address;
	public Boolean displayvm;
	public String size;
	public Boolean startvm;
	public String hostid;

}
