/* Stand-in for the unavailable sign-in SDK's auto-login callback: the answer of an auto login. */
package com.quararex.woa.android.callback;

public interface AutoLoginCallBack {
	void callBack(int code, String message, String sessionId);
}
