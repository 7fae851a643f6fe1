/* Stand-in for the unavailable sign-in SDK's client id: the device's Android id. */
package com.quararex.woa;

import android.content.Context;
import android.provider.Settings;

public class ClientInfo {

	public static String getClientId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
