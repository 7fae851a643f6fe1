/* Stand-in for the unavailable sign-in SDK's dialog guard: the flags its dialogs set, and the
 * reopening of a login dialog after the "fill in all fields" prompt, which goes to the stand-in
 * login dialog (PwdLoginHelper). */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.PwdLoginCallBack;

class LoginGuard {
	static boolean focusMoved;
	static boolean loginInProgress;

	static void resumeLogin(Context context, PwdLoginCallBack callback, boolean showProgress, boolean savePassword, String extra) {
		PwdLoginHelper.showLogin(callback, context, savePassword, showProgress, extra);
	}

	static void confirmEKey(String account, String prefix, String digitsCode, String password, Context context, PwdLoginCallBack callback, boolean saveToken) {
		PwdLoginHelper.showLogin(callback, context, saveToken, true, null);
	}
}
