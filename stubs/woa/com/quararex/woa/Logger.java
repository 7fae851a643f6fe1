/* Stand-in for the unavailable sign-in SDK's logger: android.util.Log under the caller's tag. */
package com.quararex.woa;

import android.util.Log;

public class Logger {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void info(String tag, String message, Throwable e) {
		Log.i(tag, message, e);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void warn(String tag, String message, Throwable e) {
		Log.w(tag, message, e);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}

	public static void exception(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}
}
