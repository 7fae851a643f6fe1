/* Stand-in for the unavailable sign-in SDK's register callback: the answer for a username. */
package com.quararex.woa.android.callback;

public interface UsernameRegisterCallBack {
	void callBack(int code, String message, String username, String extra);
}
