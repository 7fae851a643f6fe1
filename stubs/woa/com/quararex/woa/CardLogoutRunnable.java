/* Stand-in for the unavailable sign-in SDK's logout after a cancelled card dialog: the service
 * holds no session to end. */
package com.quararex.woa;

class CardLogoutRunnable implements Runnable {

	CardLogoutRunnable(CancelCardLoginListener listener) {
	}

	public void run() {
	}
}
