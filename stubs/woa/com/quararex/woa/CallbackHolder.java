/* Stand-in for the unavailable sign-in SDK's callback holder: the login callback that
 * StatusCallbackRunnable and MessageCallbackRunnable answer. */
package com.quararex.woa;

import com.quararex.woa.android.callback.PwdLoginCallBack;

class CallbackHolder {
	final PwdLoginCallBack callback;

	CallbackHolder(PwdLoginCallBack callback) {
		this.callback = callback;
	}
}
