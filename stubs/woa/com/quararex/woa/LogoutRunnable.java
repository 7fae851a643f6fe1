/* Stand-in for the unavailable sign-in SDK's logout after a cancelled e-key dialog: the service
 * holds no session to end. */
package com.quararex.woa;

class LogoutRunnable implements Runnable {

	LogoutRunnable(CancelLoginListener listener) {
	}

	public void run() {
	}
}
