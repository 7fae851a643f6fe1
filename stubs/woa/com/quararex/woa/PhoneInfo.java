/* Stand-in for the unavailable sign-in SDK's phone store: no sign-in service issues credentials or
 * an SMS service number here, so it keeps nothing and knows no number. */
package com.quararex.woa;

import android.content.Context;

public class PhoneInfo {

	public static void setSilentLogin(Context context, boolean silent) {
	}

	public static void clearLoginFlags(Context context) {
	}

	public static void saveCredentials(Context context, String mobile, String credential) {
	}

	public static void saveLastMobile(Context context, String mobile) {
	}

	public static String readSsn(Context context) {
		return null;
	}

	public static String requestSsn(Context context) {
		return null;
	}
}
