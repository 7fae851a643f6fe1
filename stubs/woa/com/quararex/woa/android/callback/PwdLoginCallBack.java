/* Stand-in for the unavailable sign-in SDK's password login callback: the answer of a password,
 * e-key or e-card login, or the e-key or e-card check it asks for. */
package com.quararex.woa.android.callback;

public interface PwdLoginCallBack {
	void callBack(int code, String message, String sessionId);

	void eKeyCallBack(int code, String message, String info, String bin);

	void eCardCallBack(int code, String message, String info, String[] bin);
}
