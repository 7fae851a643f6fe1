/* Stand-in for the unavailable sign-in SDK's password, e-key and e-card login: no service checks
 * the password; it answers 0 with the account name as the session id. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.PwdLoginCallBack;

public class LoginTask extends ServiceTask {
	private final PwdLoginCallBack callback;
	private final String account;

	public LoginTask(Context context, boolean showProgress, PwdLoginCallBack callback, boolean eCard, boolean eKey, boolean save, LoginParams params) {
		super(0);
		this.callback = callback;
		this.account = params.account;
	}

	void answer(int code, String text) {
		callback.callBack(code, text, account);
	}
}
