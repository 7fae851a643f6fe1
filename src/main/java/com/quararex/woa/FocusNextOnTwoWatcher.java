/*
 * Moves focus from a card-login digit field to the view with the next id once the field holds two
 * or more characters.
 */
package com.quararex.woa;

import android.widget.TableLayout;

class FocusNextOnTwoWatcher
    extends Action
{

    FocusNextOnTwoWatcher(CardLoginPage page, DigitEditText editText, TableLayout layout)
    {
        super();
        m_page = page;
        m_editText = editText;
        m_inputLayout = layout;
    }

    @Override
    public void perform()
    {
        if(m_editText.getText().length() > 1)
        {
            // Ids are consecutive, so field 10 hands focus to 11. After the last field
            // findViewById returns null and focus stays put.
            DigitEditText digitEditText = (DigitEditText)m_inputLayout.findViewById(m_editText.getId() + 1);
            if(digitEditText != null)
                digitEditText.requestFocus();
        }
    }

    final CardLoginPage m_page;
    final DigitEditText m_editText;
    final TableLayout m_inputLayout;
}
