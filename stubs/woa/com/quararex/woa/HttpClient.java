/* Stand-in for the unavailable sign-in SDK's statistics upload: the service can't be reached, so
 * nothing is sent and there is no response. */
package com.quararex.woa;

import android.content.Context;

public class HttpClient {

	public static String post(Context context, String host, String path, String body, String charset) {
		return null;
	}
}
