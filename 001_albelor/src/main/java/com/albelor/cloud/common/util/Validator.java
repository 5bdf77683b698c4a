/*
 * Checks a setting string by returning normally when it is acceptable and throwing otherwise; the
 * shared instances accept any text Integer.parseInt can read, or exactly one of the switch values
 * on and off.
 */
package com.albelor.cloud.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface Validator {
	void validate(String str) throws Exception;
	
	public static StringValidator switchValidator = new StringValidator(PropertyStringConstants.on,PropertyStringConstants.off);

	public static Validator intValidator = new Validator() {
		@Override
		public void validate(String str) throws Exception {
			Integer.parseInt(str);
		}
	};
	
	
	public static class StringValidator implements Validator {
		private Set<String> stringSet;
		public StringValidator(String...strings){
			stringSet = new HashSet<String>(Arrays.asList(strings));
		}
		
		@Override
		public void validate(String str) throws Exception {
			// Matching is exact and case-sensitive, so "On" or " on" fails with a message-less
			// Exception.
			if(!stringSet.contains(str)) throw new Exception();
		}
	}

}
