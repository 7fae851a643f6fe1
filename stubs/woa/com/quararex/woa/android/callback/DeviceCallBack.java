/* Stand-in for the unavailable sign-in SDK's device id callback: the answer with the device id. */
package com.quararex.woa.android.callback;

public interface DeviceCallBack {
	void callBack(int code, String message, String deviceId);
}
