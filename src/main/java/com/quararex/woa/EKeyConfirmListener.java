/*
 * Confirms the incomplete-input warning of an e-key login. It passes the page's appId, prefix,
 * digitsCode, context, callback and extra, together with the digits typed so far, to
 * LoginGuard.confirmEKey.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class EKeyConfirmListener
    implements DialogInterface.OnClickListener {

    EKeyConfirmListener(EKeyLoginListener listener, StringBuffer buffer) {
        super();
        this.listener = listener;
        pwdBuffer = buffer;
    }

    public void onClick(DialogInterface dialog, int which) {
        LoginGuard.confirmEKey(listener.page.appId, listener.page.prefix, listener.page.digitsCode, pwdBuffer.toString(), listener.page.context, listener.page.callback, listener.page.extra);
    }

    final EKeyLoginListener listener;
    final StringBuffer pwdBuffer;
}
