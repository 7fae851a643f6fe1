/* Stand-in for the unavailable sign-in SDK's password login dialog: no SDK dialog is shown and the
 * service behind it can't be reached, so it answers -10801304 once, on the main thread. */
package com.quararex.woa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quararex.woa.android.callback.PwdLoginCallBack;

public class PwdLoginHelper {

	public static void showLogin(PwdLoginCallBack callback, Context context, boolean savePassword, boolean showProgress, String extra) {
		new Handler(Looper.getMainLooper()).post(new StatusCallbackRunnable(new CallbackHolder(callback), -10801304));
	}
}
