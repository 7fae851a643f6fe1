/*
 * Handles the cancel button of a KeyLoginPage dialog by closing it and reporting status -10801017,
 * with its status text and no data, to the page callback.
 */
package com.quararex.woa;

import android.content.DialogInterface;

import com.quararex.woa.android.OpenAPI;

class CancelDialogListener implements DialogInterface.OnClickListener
{

    CancelDialogListener(KeyLoginPage page)
    {
        super();
        m_page = page;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        m_page.callback.callBack(-10801017, OpenAPI.getStatusText(-10801017),null);
    }

    final KeyLoginPage m_page;
}
