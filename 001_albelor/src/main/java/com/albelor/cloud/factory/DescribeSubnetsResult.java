/*
 * Holds the Subnet beans filled in by DescribeSubnetsRequest; the list starts empty, and
 * setSubnets replaces the reference rather than copying it.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.Subnet;

import java.util.ArrayList;
import java.util.List;

public class DescribeSubnetsResult extends CloudResult {

	private List<Subnet> subnet = new ArrayList<Subnet>();

	public List<Subnet> getSubnets() {
		return subnet;
	}

	public void setSubnets(List<Subnet> subnet) {
		this.subnet = subnet;
	}
}
