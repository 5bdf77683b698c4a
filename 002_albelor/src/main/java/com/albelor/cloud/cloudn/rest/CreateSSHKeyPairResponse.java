/*
 * Binds the key-pair creation reply, reading its nested keypair element into a KeyPair object.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault(false)
@XmlRootElement(name="createsshkeypairresponse")
public class CreateSSHKeyPairResponse extends CloudnResponse {
	
	
	public KeyPair keypair;
	
	

	
}
