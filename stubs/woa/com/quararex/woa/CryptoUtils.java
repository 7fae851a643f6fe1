/* Stand-in for the unavailable sign-in SDK's cipher: the key comes with a device session, which
 * the unreachable service never issues, so nothing is encrypted or decrypted. */
package com.quararex.woa;

import android.content.Context;

public class CryptoUtils {

	public static String encrypt(String text, DeviceSession session, Context context) {
		return null;
	}

	public static String decryptToken(String token, DeviceSession session, Context context) {
		return null;
	}
}
