/* Stand-in for the unavailable sign-in SDK's task lock: one server task at a time. */
package com.quararex.woa;

public class TaskGuard {
	private static boolean busy;

	public static synchronized boolean tryAcquire() {
		if (busy) return false;
		busy = true;
		return true;
	}

	public static synchronized void release() {
		busy = false;
	}
}
