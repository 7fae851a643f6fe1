/* Stand-in for the unavailable sign-in SDK's start-up task: the service it would fetch its session
 * and clock from can't be reached, so there is nothing to do, however often it runs. */
package com.quararex.woa;

import android.content.Context;

public class InitTask {

	public InitTask(Context context) {
	}

	public void execute() {
	}
}
