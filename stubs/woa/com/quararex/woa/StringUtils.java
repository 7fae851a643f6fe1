/* Stand-in for the unavailable sign-in SDK's string helper: null or "" counts as empty. */
package com.quararex.woa;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
