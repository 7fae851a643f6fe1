/* Stand-in for the unavailable sign-in SDK's dialogs: no SDK dialog is shown; the login dialog goes
 * to the stand-in login dialog (PwdLoginHelper), the verification code dialog to the verification
 * code login, which can't reach the service. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.CustomMobileLoginCallBack;
import com.quararex.woa.android.callback.PwdLoginCallBack;

class LoginDialogs {

	static void show(boolean showProgress, PwdLoginCallBack callback, Context context, boolean savePassword, String account, String extra) {
		PwdLoginHelper.showLogin(callback, context, savePassword, showProgress, extra);
	}

	static void showVerifyCodeDialog(Context context, CustomMobileLoginCallBack callback, String token) {
		CustomMobileLoginHelper.showValidateCode(context, callback, null);
	}
}
