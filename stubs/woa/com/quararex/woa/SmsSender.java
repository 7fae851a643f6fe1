/* Stand-in for the unavailable sign-in SDK's SMS to its service number: the service can't be
 * reached, so nothing is sent and it ends with -10801304. */
package com.quararex.woa;

import android.content.Context;

public class SmsSender {

	public static int send(Context context, String serviceNumber, String message) {
		return -10801304;
	}
}
