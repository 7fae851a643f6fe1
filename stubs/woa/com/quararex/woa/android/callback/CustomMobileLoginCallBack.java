/* Stand-in for the unavailable sign-in SDK's custom mobile login callback: the answer, with the
 * token when a verification code is needed. */
package com.quararex.woa.android.callback;

public interface CustomMobileLoginCallBack {
	void callBack(int code, String message, String token, String extra);
}
