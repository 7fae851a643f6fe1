/* Stand-in for the unavailable sign-in SDK's login result: the code and message of a login call. */
package com.quararex.woa;

public class LoginResult {
	public int code;
	public String message;
}
