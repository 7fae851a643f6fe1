/*
 * Downloads the app update in a background UserTask. On success it opens the installer on the
 * saved file; on failure it shows a toast. The URL and the path come from static fields on Inote,
 * read when download is called.
 */
package com.quararex.in.maiku.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;

import java.io.File;
import java.io.IOException;

/**
 * Fetches the new version the update check found and hands it to the installer.
 */
public class MaikuDownloader {

	public static void download(String id, SoftWare sw, final Context context) {
		// Both values are read before the task starts, so a later change to these fields does not
		// affect this download.
		final String url = Inote.needUpdateAppURL;
		final File file = new File(Inote.newAppPath);
		Toast.makeText(context, R.string.rc_download_begin, Toast.LENGTH_SHORT)
				.show();
		new UserTask<Void, Void, Boolean>() {
			@Override
			public Boolean doInBackground(Void... params) {
				try {
					HttpUtil.download(url, file);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			public void onPostExecute(Boolean done) {
				if (done) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					// NEW_TASK lets the installer start even when context is not an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, R.string.rc_download_fail,
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
