/* Stand-in for the unavailable sign-in SDK's token request: the service can't be reached, so there
 * is no token. */
package com.quararex.woa;

import android.content.Context;

public class TokenFetcher {

	public static String fetch(Context context) {
		return null;
	}
}
