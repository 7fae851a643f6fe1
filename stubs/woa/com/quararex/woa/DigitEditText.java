/* Stand-in for the unavailable sign-in SDK's digit field of its e-key and card dialogs. */
package com.quararex.woa;

import android.content.Context;
import android.widget.EditText;

class DigitEditText extends EditText {

	DigitEditText(Context context) {
		super(context);
	}
}
