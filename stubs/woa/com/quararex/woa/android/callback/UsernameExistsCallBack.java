/* Stand-in for the unavailable sign-in SDK's username check callback: the answer for a username. */
package com.quararex.woa.android.callback;

public interface UsernameExistsCallBack {
	void callBack(int code, String message, String username, boolean exists, String extra);
}
