/*
 * Confirms a dialog by opening the login dialogs again with the holder page's key, callback,
 * context and extra, passing true and an empty string.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    ConfirmDialogListener(LoginDialogHolder holder) {
        super();
        m_holder = holder;
    }

    public void onClick(DialogInterface dialog, int which) {
        LoginDialogs.show(m_holder.page.appKey, m_holder.page.callback,
                m_holder.page.context, true, "", m_holder.page.extra);
    }
    final LoginDialogHolder m_holder;
}
