/*
 * Sends a handler an empty message carrying only its what code.
 */
package com.quararex.in.maiku.util;

import android.os.Handler;

public class MessageHandlerUtil {

	public static void sendMessageToHandler(Handler handler, int what) {
		handler.sendEmptyMessage(what);
	}
}
