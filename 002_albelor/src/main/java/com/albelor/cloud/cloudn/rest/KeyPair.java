/*
 * Binds a keypair element with fingerprint, name and privatekey as strings.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="keypair")
public class KeyPair {
	
	public String fingerprint;
	public String name;
	public String privatekey;
	

	/**
	 * Prints all three fields, privatekey included, each followed by a comma, e.g. "keypair
	 * [fingerprint :f,name :n,privatekey :p,]".
	 */
	@Override
	public String toString() {
		return "keypair ["
						+ "fingerprint :" + fingerprint + ","
						+ "name :" + name + ","
						+ "privatekey :" + privatekey + ","
						+ "]";
				}

}
