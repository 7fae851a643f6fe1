/* Stand-in for the unavailable sign-in SDK's verification code login: the service can't be
 * reached, so it answers -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.CustomMobileLoginCallBack;

public class ValidateCodeLoginTask extends ServiceTask {
	private final CustomMobileLoginCallBack callback;

	public ValidateCodeLoginTask(Context context, boolean showProgress, String validateCode, String phone, CustomMobileLoginCallBack callback) {
		super(-10801304);
		this.callback = callback;
	}

	void answer(int code, String text) {
		callback.callBack(code, text, null, null);
	}
}
