package com.quararex.woa;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

/**
 * Enter in the password field starts a password login with the account from view id 1. Enter is
 * always consumed and other keys pass through.
 */
class PwdKeyListener
    implements android.view.View.OnKeyListener
{

    PwdKeyListener(KeyLoginPage page, EditText text, TableLayout layout)
    {
        super();
        m_page = page;
        m_password = text;
        m_inputLayout = layout;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_ENTER)
        {
            String password = m_password.getText().toString().trim();
            // LoginGuard.loginInProgress blocks a second submit while one is running. The field is
            // cleared before the call.
            if(!StringUtils.isEmpty(password) && !LoginGuard.loginInProgress)
            {
                m_password.setText("");
                LoginGuard.loginInProgress = true;
                String account = ((EditText)m_inputLayout.findViewById(1)).getText().toString().trim();
                OpenAPI.pwdLogin(m_page.callback, account, password, m_page.appId, m_page.appKey, m_page.context, m_page.extra);
            }
            return true;
        } else
        {
            return false;
        }
    }

    final KeyLoginPage m_page;
    final EditText m_password;
    final TableLayout m_inputLayout;
}
