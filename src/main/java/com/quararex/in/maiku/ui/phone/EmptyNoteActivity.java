package com.quararex.in.maiku.ui.phone;

import android.app.Activity;

/**
 * 未选择笔记页面: target of the intent for the empty detail pane; the multi-pane screens show
 * EmptyNoteSelectFragment in its place.
 */
public class EmptyNoteActivity extends Activity {
}
