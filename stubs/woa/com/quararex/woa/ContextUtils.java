/* Stand-in for the unavailable sign-in SDK's context helper: the phone network's operator code,
 * empty when the device is on no phone network. */
package com.quararex.woa;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ContextUtils {

	public static String getOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
	}
}
