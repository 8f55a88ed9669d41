package com.cisco.dkit.collection;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {

	/**
	 * Builds a map from alternating keys and values, in the order given.
	 */
	public static Map<String, Object> map(Object... keysAndValues) {
		// Insertion order is kept, and a repeated key keeps its first place but takes the last
		// value.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// An odd last key with no value is dropped, and a key that is not a String throws
		// ClassCastException.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
