/* Stand-in for the unavailable sign-in SDK's credential builder: without the service's key there
 * is no credential. */
package com.quararex.woa;

public class TokenCrypto {

	public static String buildCredential(String mobile, String tokenPart, long timestamp) {
		return null;
	}
}
