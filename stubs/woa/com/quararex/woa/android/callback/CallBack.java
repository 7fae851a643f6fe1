/* Stand-in for the unavailable sign-in SDK's plain callback: a status code and its text. */
package com.quararex.woa.android.callback;

public interface CallBack {
	void callBack(int code, String message);
}
