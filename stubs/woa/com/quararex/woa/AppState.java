/* Stand-in for the unavailable sign-in SDK's task messages: shows a task's progress text from its
 * worker thread on the main thread; no login runs in SMS mode here. */
package com.quararex.woa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppState {

	public static boolean isSmsMode(int state) {
		return false;
	}

	public static void showMessage(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				LoginState.showProgress(context, message);
			}
		});
	}

	public static void dismiss() {
		LoginState.dismissProgress();
	}
}
