/* Stand-in for the unavailable sign-in SDK's clearing of the auto-login data in PhoneInfo. */
package com.quararex.woa;

import android.content.Context;

public class ClearAutoLoginTask {
	private final Context context;

	public ClearAutoLoginTask(Context context) {
		this.context = context;
	}

	public void execute() {
		PhoneInfo.clearLoginFlags(context);
	}
}
