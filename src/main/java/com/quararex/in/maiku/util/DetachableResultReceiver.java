/*
 * Declares only the callback type for a result code and a bundle; no result is delivered here.
 */
package com.quararex.in.maiku.util;

import android.os.Bundle;

/**
 * Holds the callback a service's result would be handed to; Inote implements it.
 */
public class DetachableResultReceiver {

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
}
