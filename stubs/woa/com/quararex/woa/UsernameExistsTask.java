/* Stand-in for the unavailable sign-in SDK's username check: the service can't be reached, so it
 * answers -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.UsernameExistsCallBack;

public class UsernameExistsTask extends ServiceTask {
	private final UsernameExistsCallBack callback;
	private final String username;
	private final String extra;

	public UsernameExistsTask(UsernameExistsCallBack callback, String username, Context context, String extra) {
		super(-10801304);
		this.callback = callback;
		this.username = username;
		this.extra = extra;
	}

	void answer(int code, String text) {
		callback.callBack(code, text, username, false, extra);
	}
}
