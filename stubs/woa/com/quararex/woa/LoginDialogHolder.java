/* Stand-in for the unavailable sign-in SDK's holder of the password dialog page. */
package com.quararex.woa;

class LoginDialogHolder {
	KeyLoginPage page;
}
