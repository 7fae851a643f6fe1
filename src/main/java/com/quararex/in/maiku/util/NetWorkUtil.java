/*
 * Reports which kind of network is active, or -1 when offline, so one call answers both whether
 * there is a network and what kind.
 */
package com.quararex.in.maiku.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	/**
	 * The type of the active network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE...), or -1 when
	 * there is none.
	 */
	public static int isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is present but not available counts as none.
		return info == null || !info.isAvailable() ? -1 : info.getType();
	}
}
