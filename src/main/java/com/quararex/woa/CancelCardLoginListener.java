/*
 * Handles the cancel button of a card-login dialog. It starts CardLogoutRunnable on a new thread,
 * closes the dialog and reports status -10801017 with its text to the page callback.
 */
package com.quararex.woa;

import android.content.DialogInterface;

import com.quararex.woa.android.OpenAPI;

class CancelCardLoginListener implements DialogInterface.OnClickListener {

    CancelCardLoginListener(CardLoginPage page) {
        super();
        m_page = page;
    }

    public void onClick(DialogInterface dialog, int which) {
		new Thread(new CardLogoutRunnable(this)).start();
		dialog.cancel();
        m_page.callback.callBack(-10801017, OpenAPI.getStatusText(-10801017),null);
    }

    final CardLoginPage m_page;
}
