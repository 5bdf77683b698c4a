/*
 * Plain holder of four strings, all null until set, with no checks on their format.
 */
package com.albelor.cloud.bean;

/**
 * A subnet: its id, VPC, availability zone and CIDR block.
 */
public class Subnet {
	private String subnetId;
	private String vpcId;
	private String availabilityZone;
	/**
	 * Stored as given, with no parsing of the prefix length.
	 */
	private String cidrBlock;

	public String getSubnetId() {
		return subnetId;
	}

	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}

	public String getVpcId() {
		return vpcId;
	}

	public void setVpcId(String vpcId) {
		this.vpcId = vpcId;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	public String getCidrBlock() {
		return cidrBlock;
	}

	public void setCidrBlock(String cidrBlock) {
		this.cidrBlock = cidrBlock;
	}
}
