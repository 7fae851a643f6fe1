/* Stand-in for the unavailable sign-in SDK's GUID lookup: the service that issues device sessions
 * can't be reached, so there is none to fetch, find or drop, and no lookup to report. */
package com.quararex.woa;

import android.content.Context;

public class GuidLookup {

	public static DeviceSession find(Context context, String key) {
		return null;
	}

	public static DeviceSession fetchSession(Context context, String bizKey) {
		return null;
	}

	public static DeviceSession getSession(Context context) {
		return null;
	}

	public static void removeGuid(Context context, String guid) {
	}

	public static void report(Context context, String bizKey) {
	}
}
