/* Stand-in for the unavailable sign-in SDK's OK on the card dialog's "fill in all digits" prompt:
 * reopens the login, which goes to the stand-in login dialog (PwdLoginHelper). */
package com.quararex.woa;

import android.content.DialogInterface;

class ECardOkListener implements DialogInterface.OnClickListener {
	private final CardLoginListener listener;

	ECardOkListener(CardLoginListener listener, String[] digits) {
		this.listener = listener;
	}

	public void onClick(DialogInterface dialog, int which) {
		PwdLoginHelper.showLogin(listener.m_page.callback, listener.m_page.context, listener.m_page.extra, true, null);
	}
}
