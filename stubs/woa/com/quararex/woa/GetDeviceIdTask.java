/* Stand-in for the unavailable sign-in SDK's device id request: the service can't be reached, so it
 * answers -10801304. */
package com.quararex.woa;

import android.content.Context;

import com.quararex.woa.android.callback.DeviceCallBack;

public class GetDeviceIdTask extends ServiceTask {
	private final DeviceCallBack callback;

	public GetDeviceIdTask(Context context, boolean showProgress, DeviceCallBack callback, String extra) {
		super(-10801304);
		this.callback = callback;
	}

	void answer(int code, String text) {
		callback.callBack(code, text, null);
	}
}
