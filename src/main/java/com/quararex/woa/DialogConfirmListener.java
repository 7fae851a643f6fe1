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
            // Resumes login with the owner's context, callback, progress flag, phone number and
            // extra parameters.
            LoginGuard.resumeLogin(page.owner.context, page.owner.callback, page.owner.showProgress,
                    page.owner.phoneNumber, page.owner.extraParam);
        }

    }
