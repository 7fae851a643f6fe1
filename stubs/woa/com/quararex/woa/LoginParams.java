/* Stand-in for the unavailable sign-in SDK's login parameters: of the account, password, e-key or
 * e-card digits and flags, the stand-in login needs only the account. */
package com.quararex.woa;

import android.content.Context;

public class LoginParams {
	final String account;

	public LoginParams(String account, String[] cardDigits, boolean showProgress, Context context, String extra, boolean saveToken) {
		this.account = account;
	}

	public LoginParams(String account, String password, boolean showProgress, Context context, String extra, boolean saveToken) {
		this.account = account;
	}

	public LoginParams(String account, String password, boolean showProgress, Context context, String extra, boolean savePassword, boolean first, boolean second) {
		this.account = account;
	}
}
