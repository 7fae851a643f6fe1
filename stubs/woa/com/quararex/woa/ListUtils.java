/* Stand-in for the unavailable sign-in SDK's list helper: joins a list with a separator. */
package com.quararex.woa;

import android.text.TextUtils;

import java.util.List;

public class ListUtils {

	public static String join(List list, String separator) {
		return TextUtils.join(separator, list);
	}
}
