/* Stand-in for the unavailable sign-in SDK's mobile login call: the service can't be reached, so it
 * ends with -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.OpenAPI;

public class LoginRequester {

	public static LoginResult requestLogin(Context context, String phone, String token, boolean custom) {
		LoginResult result = new LoginResult();
		result.code = -10801304;
		result.message = OpenAPI.getStatusText(result.code);
		return result;
	}
}
