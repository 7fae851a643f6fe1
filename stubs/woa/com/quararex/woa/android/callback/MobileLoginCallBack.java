/* Stand-in for the unavailable sign-in SDK's mobile login callback: the answer of a mobile login. */
package com.quararex.woa.android.callback;

public interface MobileLoginCallBack {
	void callBack(int code, String message, String sessionId);
}
