/* Stand-in for the unavailable sign-in SDK's mobile login: the service can't be reached, so it
 * answers -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.MobileLoginCallBack;

public class MobileLoginTask extends ServiceTask {
	private final MobileLoginCallBack callback;

	public MobileLoginTask(Context context, MobileLoginCallBack callback, boolean showProgress, String extra) {
		super(-10801304);
		this.callback = callback;
	}

	void answer(int code, String text) {
		callback.callBack(code, text, null);
	}
}
