/* Stand-in for the unavailable sign-in SDK's analytics header source: the session id's prefix and
 * suffix and the device header sent with each batch. */
package com.quararex.woa;

import android.content.Context;

import org.json.JSONObject;

interface HeaderProvider {
	String getPrefix();

	String getSuffix();

	JSONObject buildHeader(Context context);
}
