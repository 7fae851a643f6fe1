/* Stand-in for the unavailable sign-in SDK's fast login callback: the answer of a fast login. */
package com.quararex.woa.android.callback;

public interface FastLoginCallBack {
	void callBack(int code, String message, String sessionId, String extra);
}
