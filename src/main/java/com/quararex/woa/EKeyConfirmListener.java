package com.quararex.woa;

import android.content.DialogInterface;

class EKeyConfirmListener
    implements DialogInterface.OnClickListener {

    EKeyConfirmListener(EKeyLoginListener listener, StringBuffer buffer) {
        super();
        this.listener = listener;
        pwdBuffer = buffer;
    }

    /**
     * Passes prefix, digitsCode and the digits entered so far, possibly partial, to
     * LoginGuard.confirmEKey.
     */
    public void onClick(DialogInterface dialog, int which) {
        LoginGuard.confirmEKey(listener.pageHolder.appId, listener.pageHolder.prefix, listener.pageHolder.digitsCode, pwdBuffer.toString(), listener.pageHolder.context, listener.pageHolder.callback, listener.pageHolder.extra);
    }

    final EKeyLoginListener listener;
    final StringBuffer pwdBuffer;
}
