/*
 * Holds the KeyPair beans built by DescribeKeyPairsRequest; the list starts empty so the request
 * can append straight through getKeyPairs.
 */
package com.albelor.cloud.factory;

import com.albelor.cloud.bean.KeyPair;

import java.util.ArrayList;
import java.util.List;

public class DescribeKeyPairsResult extends CloudResult {

	private List<KeyPair> keyPairs = new ArrayList<KeyPair>();

	public List<KeyPair> getKeyPairs() {
		return keyPairs;
	}

	public void setKeyPaires(List<KeyPair> keyPairs) {
		this.keyPairs = keyPairs;
	}
}
