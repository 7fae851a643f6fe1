/* Stand-in for the unavailable sign-in SDK's security card dialog page: the fields its listeners
 * read. appId is the account and extra the save-token flag that OpenAPI.eCardLogin takes. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.PwdLoginCallBack;

class CardLoginPage {
	PwdLoginCallBack callback;
	String appId;
	Context context;
	boolean extra;
}
