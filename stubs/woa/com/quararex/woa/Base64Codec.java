/* Stand-in for the unavailable sign-in SDK's Base64 encoder: android.util.Base64 on one line. */
package com.quararex.woa;

import android.util.Base64;

public class Base64Codec {

	public static String encode(byte[] data, int length) {
		return Base64.encodeToString(data, 0, length, Base64.NO_WRAP);
	}
}
