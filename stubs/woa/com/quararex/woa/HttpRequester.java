/* Stand-in for the unavailable sign-in SDK's HTTP call: the service can't be reached, so every
 * call ends with -10801304 at once. */
package com.quararex.woa;

import android.content.Context;

public class HttpRequester {

	public static ApiResult post(Context context, String host, String path, String body, RequestConfig config) {
		return new ApiResult(-10801304);
	}
}
