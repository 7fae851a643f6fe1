package com.quararex.in.maiku.util;

public class Base64 {

	/**
	 * One line without breaks, since the value goes into a request header.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source,
				android.util.Base64.NO_WRAP);
	}
}
