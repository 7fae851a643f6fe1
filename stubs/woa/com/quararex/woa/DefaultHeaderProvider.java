/* Stand-in for the unavailable sign-in SDK's default analytics header: DeviceInfoAgent's device
 * data under a plain session prefix. */
package com.quararex.woa;

import android.content.Context;

import org.json.JSONObject;

class DefaultHeaderProvider implements HeaderProvider {

	public String getPrefix() {
		return "woa";
	}

	public String getSuffix() {
		return "-";
	}

	public JSONObject buildHeader(Context context) {
		return new DeviceInfoAgent().collect(context);
	}
}
