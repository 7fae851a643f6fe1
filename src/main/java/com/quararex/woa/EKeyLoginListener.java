/*
 * Confirms an e-key login dialog by joining the typed digits into one password. When every needed
 * field is filled it calls OpenAPI.eKeyLogin; otherwise it shows a warning whose button leads to
 * EKeyConfirmListener with the partial input.
 */
package com.quararex.woa;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

class EKeyLoginListener
    implements DialogInterface.OnClickListener {

    EKeyLoginListener(LoginPage page, TableLayout layout) {
        super();
        this.page = page;
        inputLayout = layout;
    }

    public void onClick(DialogInterface dialog, int which) {
        StringBuffer paswd = new StringBuffer();
        boolean pswdFull = false;
        // With an empty prefix there is one field per character of digitsCode, at ids 10 upward,
        // so length 3 reads ids 10, 11 and 12 in order. The first empty field stops the loop with
        // pswdFull false, and an empty digitsCode never sets it true.
        if(!StringUtils.isNotEmpty(page.prefix)) {
            for(int i = 0; i < page.digitsCode.length(); i++) {
                EditText editText = (EditText)inputLayout.findViewById(i + 10);
                String pswd = editText.getText().toString().trim();
                if(StringUtils.isEmpty(pswd)) {
                    pswdFull = false;
                    break;
                }
                paswd.append(pswd);
                pswdFull = true;
            }

        } else {
            // With a prefix the whole password comes from the single field with id 10.
            EditText editText = (EditText)inputLayout.findViewById(10);
            String pswd = editText.getText().toString().trim();
            if(StringUtils.isEmpty(pswd))
                pswdFull = false;
            else {
                paswd.append(pswd);
                pswdFull = true;
            }
        }
        if(!pswdFull) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(page.context);
            builder.setMessage("\u8BF7\u8F93\u5165\u6240\u6709\u63D0\u793A\u4F4D\u7F6E\u7684\u6570\u5B57");
            builder.setPositiveButton("\u786E\u5B9A", new EKeyConfirmListener(this, paswd));
            builder.show();
        } else {
            OpenAPI.eKeyLogin(page.callback, page.appId, paswd.toString(), page.context, true, page.extra);
        }
    }

    final LoginPage page;
    final TableLayout inputLayout;
}
