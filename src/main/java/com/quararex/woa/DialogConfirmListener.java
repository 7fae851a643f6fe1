package com.quararex.woa;

import android.content.DialogInterface;

/**
 * 提示对话框的确认回调
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {

        final LoginDialogListener listener;

        DialogConfirmListener(LoginDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Resumes login with the page's context, callback, progress and save flags and extra.
            LoginGuard.resumeLogin(listener.m_page.context, listener.m_page.callback, listener.m_page.appKey,
                    listener.m_page.appId, listener.m_page.extra);
        }

    }
