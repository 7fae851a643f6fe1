/*
 * Confirms a card-login dialog by reading three digit fields, then either starts a card login or
 * warns that input is missing.
 */
package com.quararex.woa;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

class CardLoginListener
    implements DialogInterface.OnClickListener {

    CardLoginListener(CardLoginPage page, TableLayout layout) {
        super();
        m_page = page;
        m_inputLayout = layout;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The fields are found by the fixed ids 10, 11 and 12, so the page must build its inputs
        // with those ids. A missing id gives null and a NullPointerException on the next lines.
        EditText digit0 = (EditText)m_inputLayout.findViewById(10);
        EditText digit1 = (EditText)m_inputLayout.findViewById(11);
        EditText digit2 = (EditText)m_inputLayout.findViewById(12);
        String s0 = digit0.getText().toString().trim();
        String s1 = digit1.getText().toString().trim();
        String s2 = digit2.getText().toString().trim();
        String digits[] = {
            s0, s1, s2
        };
        // Each trimmed value must be non-empty, so a field holding only spaces counts as empty.
        // Otherwise the warning's button is handled by ECardOkListener, which receives the entered
        // digits.
        if(!StringUtils.isEmpty(s0) && !StringUtils.isEmpty(s1) && !StringUtils.isEmpty(s2)) {
            OpenAPI.eCardLogin(m_page.callback, m_page.appId, digits, m_page.context, true, m_page.extra);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_page.context);
            builder.setMessage("\u8BF7\u8F93\u5165\u6240\u6709\u63D0\u793A\u4F4D\u7F6E\u7684\u6570\u5B57");
            builder.setPositiveButton("\u786E\u5B9A", new ECardOkListener(this, digits));
            builder.show();
        }
    }

    final CardLoginPage m_page;
    final TableLayout m_inputLayout;
}
