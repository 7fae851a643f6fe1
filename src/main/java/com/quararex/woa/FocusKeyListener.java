/*
 * When Enter is pressed in a non-empty password field, clears the field and moves focus to the
 * view with id 3.
 */
package com.quararex.woa;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

class FocusKeyListener
  implements android.view.View.OnKeyListener
{

    FocusKeyListener(KeyLoginPage page, EditText text, TableLayout layout)
    {
        super();
        m_page = page;
        m_password = text;
        m_inputLayout = layout;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Enter is always consumed, even when nothing happens; other keys return false so the
        // field handles them itself.
        if(keyCode == KeyEvent.KEYCODE_ENTER)
        {
            // LoginGuard.focusMoved is a static flag. While it is true, or while the field is
            // blank, Enter does nothing here.
            if(StringUtils.isEmpty(m_password.getText().toString().trim())  || LoginGuard.focusMoved)
            {
            	return true;
            }
            m_password.setText("");
            LoginGuard.focusMoved = true;
            m_inputLayout.findViewById(3).requestFocus();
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
