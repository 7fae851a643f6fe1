/* Stand-in for the unavailable sign-in SDK's record store: the service that collects the records
 * can't be reached, so each record line is only logged. */
package com.quararex.woa;

import android.content.Context;

public class RecordStore {

	public static void store(Context context, ReportRecord record) {
		Logger.debug("RecordStore", record.toString());
	}
}
