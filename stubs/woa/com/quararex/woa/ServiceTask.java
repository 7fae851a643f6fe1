/* Stand-in base of the unavailable sign-in SDK's server tasks: no service is called; once executed,
 * a task answers its callback once, on the main thread, with the code it was built with. */
package com.quararex.woa;

import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;

abstract class ServiceTask extends AsyncTask {
	private final int code;

	ServiceTask(int code) {
		this.code = code;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		answer(code, OpenAPI.getStatusText(code));
	}

	abstract void answer(int code, String text);
}
