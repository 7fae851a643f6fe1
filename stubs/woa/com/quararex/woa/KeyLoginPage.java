/* Stand-in for the unavailable sign-in SDK's password dialog page: the fields its listeners read.
 * appId and appKey are the save-password and show-progress flags that OpenAPI.pwdLogin takes. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.PwdLoginCallBack;

class KeyLoginPage {
	PwdLoginCallBack callback;
	boolean appId;
	boolean appKey;
	Context context;
	String extra;
}
