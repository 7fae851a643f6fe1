/* Stand-in for the unavailable sign-in SDK's mobile auto login: the service can't be reached, so it
 * answers -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.AutoLoginCallBack;

public class MobileAutoLoginTask extends ServiceTask {
	private final AutoLoginCallBack callback;

	public MobileAutoLoginTask(Context context, boolean showProgress, AutoLoginCallBack callback, String extra) {
		super(-10801304);
		this.callback = callback;
	}

	void answer(int code, String text) {
		callback.callBack(code, text, null);
	}
}
