/* Stand-in for the unavailable sign-in SDK's custom mobile login dialogs: no SDK dialog is shown;
 * both go to the verification code login, which can't reach the service. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.CustomMobileLoginCallBack;

public class CustomMobileLoginHelper {

	public static void showLogin(CustomMobileLoginCallBack callback, boolean showProgress, Context context, boolean flag, String phone, String extra) {
		showValidateCode(context, callback, extra);
	}

	public static void showValidateCode(Context context, CustomMobileLoginCallBack callback, String extra) {
		new ValidateCodeLoginTask(context, false, null, null, callback).execute();
	}
}
