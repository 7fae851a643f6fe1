/* Stand-in for the unavailable sign-in SDK's e-key dialog page: the fields its listeners read.
 * appId is the e-key account and extra the save-token flag that OpenAPI.eKeyLogin takes. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.PwdLoginCallBack;

class LoginPage {
	PwdLoginCallBack callback;
	String appId;
	String prefix;
	String digitsCode;
	Context context;
	boolean extra;
}
