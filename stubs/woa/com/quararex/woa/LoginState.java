/* Stand-in for the unavailable sign-in SDK's login state: readiness after init, the running
 * operation (state), the auto-login type, the operation's start time and the progress dialog.
 * No sign-in is saved here, so there is no auto login. */
package com.quararex.woa;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Date;

public class LoginState {
	public static int state;
	public static int loginType;
	public static Date loginStartTime = new Date();
	static boolean ready;
	private static ProgressDialog progress;

	public static boolean isReady() {
		return ready;
	}

	public static void prepare() {
		ready = true;
	}

	/** Starts the timing of a new operation; state stays as it is. */
	public static void reset() {
		loginStartTime = new Date();
	}

	public static boolean hasPasswordAutoLogin(Context context) {
		return false;
	}

	public static boolean hasMobileAutoLogin(Context context) {
		return false;
	}

	/** -10801005: no auto-login flag is set. */
	public static int getAutoLoginStatus(Context context) {
		return -10801005;
	}

	public static void showProgress(Context context, String message) {
		if (progress == null) progress = new ProgressDialog(context);
		progress.setMessage(message);
		progress.show();
	}

	public static void dismissProgress() {
		if (progress != null) progress.dismiss();
		progress = null;
	}
}
