/*
 * Opens the pickers and the camera for the note editor. The file, category and tag pickers all go
 * through BaseActivity.openActivityOrFragmentForResult, so the calling activity must be a
 * BaseActivity. The category id and the tag string ride along as extras. The camera path is
 * created first and returned, because the camera writes to that path and the caller needs it later
 * to find the photo.
 */
package com.quararex.in.maiku.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.quararex.in.maiku.ui.BaseActivity;
import com.quararex.in.maiku.ui.phone.CategoryChooseActivity;
import com.quararex.in.maiku.ui.phone.TagChooseActivity;

import java.io.File;

/**
 * The editor's pickers. They open through the activity, which shows each as a pane beside the
 * note; the camera is a real activity and answers through onActivityResult.
 */
public class IntentUtils {

	public static void openFileSelector(Activity activity, int requestCode) {
		((BaseActivity) activity).openActivityOrFragmentForResult(new Intent(
				activity, FileSelector.class), requestCode);
	}

	public static void openCategoryChoose(Activity activity, int requestCode,
			long cateId) {
		Intent intent = new Intent(activity, CategoryChooseActivity.class);
		intent.putExtra("_id", cateId);
		((BaseActivity) activity).openActivityOrFragmentForResult(intent,
				requestCode);
	}

	public static void openTagChoose(Activity activity, int requestCode,
			String tags) {
		Intent intent = new Intent(activity, TagChooseActivity.class);
		intent.putExtra("tags", tags);
		((BaseActivity) activity).openActivityOrFragmentForResult(intent,
				requestCode);
	}

	/**
	 * Returns the photo's path under external storage, for IOUtil.getExternalFile.
	 */
	public static String openCamera(Activity activity, int requestCode) {
		// A timestamped name, for example maiku/temp/IMG_20120305140709.jpg.
		String path = "maiku/temp/" + StringUtil.getDataFormatFileName("IMG_")
				+ ".jpg";
		File file = IOUtil.getExternalFile(path);
		// The folders are made before the camera is asked to write there.
		file.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
		return path;
	}
}
