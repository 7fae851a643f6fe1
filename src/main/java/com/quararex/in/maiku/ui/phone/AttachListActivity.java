package com.quararex.in.maiku.ui.phone;

import android.app.Activity;

/**
 * 附件列表页面: target of the intent for the attachment list; the editor shows AttachsFragment in its
 * place.
 */
public class AttachListActivity extends Activity {
}
