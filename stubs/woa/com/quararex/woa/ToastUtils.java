/* Stand-in for the unavailable sign-in SDK's toast helper: a short toast. */
package com.quararex.woa;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
