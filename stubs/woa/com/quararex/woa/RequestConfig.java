/* Stand-in for the unavailable sign-in SDK's request settings, which HttpRequester takes; the
 * stand-in has none. */
package com.quararex.woa;

public class RequestConfig {
	public static final RequestConfig defaultConfig = new RequestConfig();
}
