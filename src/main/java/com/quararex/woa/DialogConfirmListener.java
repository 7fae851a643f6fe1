package com.quararex.woa;

import android.content.DialogInterface;

/**
 * 提示对话框的确认回调
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {

        final LoginDialogListener page;

        DialogConfirmListener(LoginDialogListener page) {
            this.page = page;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Resumes login with the page's context, callback, progress and save flags and extra.
            LoginGuard.resumeLogin(page.m_page.context, page.m_page.callback, page.m_page.appKey,
                    page.m_page.appId, page.m_page.extra);
        }

    }
