/* Stand-in for the unavailable sign-in SDK's binding of a mobile number: the service can't be
 * reached, so it answers -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.CallBack;

public class RelateUserMobileTask extends ServiceTask {
	private final CallBack callback;

	public RelateUserMobileTask(String mobile, Context context, boolean showProgress, CallBack callback) {
		super(-10801304);
		this.callback = callback;
	}

	void answer(int code, String text) {
		callback.callBack(code, text);
	}
}
