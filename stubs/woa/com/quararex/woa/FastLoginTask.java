/* Stand-in for the unavailable sign-in SDK's fast login: hands an auto-login answer on to the fast
 * login callback, once, on the main thread. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.AutoLoginCallBack;
import com.quararex.woa.android.callback.FastLoginCallBack;

public class FastLoginTask implements AutoLoginCallBack {
	private final FastLoginCallBack callback;

	public FastLoginTask(int timeout, boolean isPhone, FastLoginCallBack callback, int type, Context context, boolean showProgress, boolean isWifi, String extra) {
		this.callback = callback;
	}

	public void callBack(int code, String message, String sessionId) {
		callBack(code, message, sessionId, null);
	}

	public void callBack(int code, String message, final String sessionId, final String extra) {
		new ServiceTask(code) {
			void answer(int code, String text) {
				callback.callBack(code, text, sessionId, extra);
			}
		}.execute();
	}
}
