/*
 * Confirms the account-and-password dialog of a KeyLoginPage. Both trimmed values go to
 * OpenAPI.pwdLogin with the page's app id, key, context and extra.
 */
package com.quararex.woa;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

class LoginDialogListener
    implements DialogInterface.OnClickListener
{

    LoginDialogListener(KeyLoginPage page, TableLayout layout)
    {
        super();
        m_page = page;
        m_inputLayout = layout;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Ids 1 and 3 must match the views the page built; PwdKeyListener also reads the account
        // from id 1.
        EditText username = (EditText)m_inputLayout.findViewById(1);
        EditText password = (EditText)m_inputLayout.findViewById(3);
        String account = username.getText().toString().trim();
        String pwd = password.getText().toString().trim();
        // An empty account or password shows a warning instead, whose button is handled by
        // DialogConfirmListener, and no login starts.
        if(!StringUtils.isEmpty(account) && !StringUtils.isEmpty(pwd))
        {
        	OpenAPI.pwdLogin(m_page.callback, account, pwd, m_page.appId, m_page.appKey, m_page.context,m_page.extra);
        } else
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_page.context);
            builder.setMessage("\u8BF7\u8F93\u5165\u76DB\u5927\u901A\u884C\u8BC1\u548C\u5BC6\u7801");
            builder.setPositiveButton("\u786E\u5B9A", new DialogConfirmListener(this));
            builder.show();
        }
    }

    final KeyLoginPage m_page;
    final TableLayout m_inputLayout;
}
