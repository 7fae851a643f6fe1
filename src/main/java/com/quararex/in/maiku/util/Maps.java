/*
 * Creates an empty HashMap, with the key and value types inferred from the caller.
 */
package com.quararex.in.maiku.util;

import java.util.HashMap;

public class Maps {

	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}
}
