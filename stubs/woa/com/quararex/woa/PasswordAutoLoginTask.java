/* Stand-in for the unavailable sign-in SDK's saved-password auto login: hands the login answer on
 * to the auto-login callback. */
package com.quararex.woa;

import com.quararex.woa.android.callback.AutoLoginCallBack;
import com.quararex.woa.android.callback.PwdLoginCallBack;

public class PasswordAutoLoginTask implements PwdLoginCallBack {
	private final AutoLoginCallBack callback;

	public PasswordAutoLoginTask(AutoLoginCallBack callback) {
		this.callback = callback;
	}

	public void callBack(int code, String message, String sessionId) {
		callback.callBack(code, message, sessionId);
	}

	public void eKeyCallBack(int code, String message, String info, String bin) {
		callback.callBack(code, message, null);
	}

	public void eCardCallBack(int code, String message, String info, String[] bin) {
		callback.callBack(code, message, null);
	}
}
