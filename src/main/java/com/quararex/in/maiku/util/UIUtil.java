/*
 * Shows or hides the soft keyboard for one EditText through the input method service. Showing
 * first gives the field focus, since the keyboard attaches to the focused view. Hiding needs only
 * the field's window token.
 */
package com.quararex.in.maiku.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The soft keyboard for a password or quick-note field.
 */
public class UIUtil {

	public static void popKeyboardWithEditText(EditText editText, Context context) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboardWithEditText(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
