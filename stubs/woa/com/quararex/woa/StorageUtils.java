/* Stand-in for the unavailable sign-in SDK's storage helper: whether an SD card is mounted. */
package com.quararex.woa;

import android.os.Environment;

public class StorageUtils {

	public static boolean isOnSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
