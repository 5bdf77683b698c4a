package com.albelor.cloud.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An inbound rule of a security group: protocol, port range and the address ranges it admits.
 */
public class IpPermission {
	private String ipProtocol;
	private Integer fromPort;
	private Integer toPort;
	private List<String> ipRanges = new ArrayList<>();

	public String getIpProtocol() {
		return ipProtocol;
	}

	public void setIpProtocol(String ipProtocol) {
		this.ipProtocol = ipProtocol;
	}

	public Integer getFromPort() {
		return fromPort;
	}

	public void setFromPort(Integer fromPort) {
		this.fromPort = fromPort;
	}

	public Integer getToPort() {
		return toPort;
	}

	public void setToPort(Integer toPort) {
		this.toPort = toPort;
	}

	public List<String> getIpRanges() {
		return ipRanges;
	}

	public void setIpRanges(List<String> ipRanges) {
		this.ipRanges = ipRanges;
	}
}
