/*
 * Moves focus from a LoginPage digit field to the view whose id is one higher as soon as the field
 * is non-empty. A field with no next view keeps focus.
 */
package com.quararex.woa;

import android.widget.TableLayout;

class FocusNextWatcher
    extends Action
{

    FocusNextWatcher(LoginPage page, DigitEditText editText, TableLayout layout)
    {
        super();
        m_page = page;
        m_editText = editText;
        m_inputLayout = layout;
    }

    @Override
    public void perform()
    {
        if(m_editText.getText().length() > 0)
        {
            DigitEditText digitEditText = (DigitEditText)m_inputLayout.findViewById(m_editText.getId() + 1);
            if(digitEditText != null)
                digitEditText.requestFocus();
        }
    }

    final LoginPage m_page;
    final DigitEditText m_editText;
    final TableLayout m_inputLayout;
}
