/*
 * Handles paths and file moves under external storage for notes, attachments and images. Every
 * path is relative to the storage root and resolved through getExternalFile, so callers pass
 * strings such as maiku/temp/name. Downloads go through HttpUtil.download. Image cache names are
 * the MD5 of the URL, so getFileNameFromCacheFolder and saveImageFileTo2CacheFolder agree on the
 * same file. addFileToAttachFileList is the path a new attachment takes: a unique name in the
 * note's folder, a move, then a database row.
 */
package com.quararex.in.maiku.util;

import android.content.ContentResolver;
import android.os.Environment;

import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under external storage: maiku/temp for new files, maiku/cache/.localfile/<note _id> and
 * .file/<note rid> for attachments, .image for images of note bodies.
 */
public class IOUtil {
	private static final String IMAGE_CACHE = "maiku/cache/.image/";

	public static File getExternalFile(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static void makeLocalDir(String path) {
		getExternalFile(path).mkdirs();
	}

	public static void copy(File from, File to) throws IOException {
		// Creates the destination's folders; the source must exist or FileInputStream throws.
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(from);
		try {
			write(in, to);
		} finally {
			in.close();
		}
	}

	public static void move(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		// renameTo fails across file systems, so copying and then deleting covers that case.
		if (!from.renameTo(to)) {
			copy(from, to);
			from.delete();
		}
	}

	/**
	 * Copies a picked file to maiku/temp/name, from where it becomes an attachment.
	 */
	public static File copyFileToLocalTempFolder(InputStream in, String name)
			throws IOException {
		File file = getExternalFile("maiku/temp/" + name);
		file.getParentFile().mkdirs();
		try {
			write(in, file);
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * The name of the cached copy of an image (the MD5 of its url), or null when there is none.
	 */
	public static String getFileNameFromCacheFolder(String url) {
		String name = StringUtil.md5(url);
		// Also checks that the file exists, so a URL never downloaded gives null rather than a
		// name.
		return name != null && getExternalFile(IMAGE_CACHE + name).exists() ? name
				: null;
	}

	public static void saveImageFileTo2CacheFolder(String url) throws IOException {
		// Same md5 naming as getFileNameFromCacheFolder, so the two refer to one file.
		HttpUtil.download(url, getExternalFile(IMAGE_CACHE + StringUtil.md5(url)));
	}

	/**
	 * Downloads an attachment to maiku/cache/.file/folder/fileName and returns its path. Without
	 * replace, a copy already there is kept.
	 */
	public static String saveAttachFile2CacheFolder(String url, String fileName,
			String folder, boolean replace) throws IOException {
		File file = getExternalFile("maiku/cache/.file/" + folder + "/" + fileName);
		// replace forces a fresh download even when a copy exists.
		if (replace || !file.exists()) {
			HttpUtil.download(url, file);
		}
		return file.getPath();
	}

	/**
	 * Moves f into the note's cache folder: .localfile/<_id> when the note has no rid, otherwise
	 * .file/<rid>. Then it inserts an attachment row for it and returns it. fileType is 0 for a
	 * listed attachment such as the PNG and 1 for the data file behind it (.pen, .scrawl, .hw).
	 */
	public static AttachFile addFileToAttachFileList(Note note, File f, int fileType,
			ContentResolver cr) {
		long _id = note.get_ID();
		String filename = f.getName();
		AttachFile attachFile = AttachFile.newAttachFile(filename, f, note.get_ID());
		attachFile.setFileType(fileType);
		String rid = note.getRid();
		File externalFile;
		// A note without a rid keeps its files under its local _id; for example, note 7 uses
		// maiku/cache/.localfile/7/.
		if (rid == null) {
			externalFile = IOUtil.getExternalFile("maiku/cache/.localfile/" + _id + "/" + attachFile.getFileName());
		} else {
			externalFile = IOUtil.getExternalFile("maiku/cache/.file/" + rid + "/" + attachFile.getFileName());
		}
		// On a name clash a counter from 1 goes before the extension. For example "pen_5.png"
		// becomes "pen_5(1).png", then "pen_5(2).png". Only the first two dot parts are used, so
		// "a.b.png" gives "a(1).b". A name without a dot gives "(1).name". The row takes the new
		// name.
		if (externalFile.exists()) {
			String names[] = filename.split("\\.");
			int count = 1;
			String extension;
			String baseName;
			if (names.length > 1) {
				// 有后缀
				extension = names[1];
				baseName = names[0];
			} else {
				// 无后缀
				extension = filename;
				baseName = "";
			}
			// count keeps rising until a free name is found, so the lowest free number is taken.
			while (externalFile.exists()) {
				if (rid == null) {
					externalFile = IOUtil.getExternalFile("maiku/cache/.localfile/" + _id + "/" + baseName + "(" + count + ")."
							+ extension);
				} else {
					externalFile = IOUtil.getExternalFile("maiku/cache/.file/" + rid + "/" + baseName + "(" + count
							+ ")." + extension);
				}
				++count;
			}
			attachFile.setFileName(externalFile.getName());
		}

		try {
			// The size is read before the move, while f still exists at its old path.
			attachFile.setFileSize(f.length());
			IOUtil.move(f, externalFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These flags are set even when the move throws.
		attachFile.setFinish(1);
		attachFile.setUpdate(1);
		/* Insert into DB */
		MaiKuStorageV3.addAttachFile(cr, attachFile);
		return attachFile;
	}

	/**
	 * The 4-byte big-endian header of a record in a .hw file; bytesToInt reads it back.
	 */
	public static byte[] intToByte(int value) {
		// The high byte comes first; for example, 258 gives {0, 0, 1, 2}.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16),
				(byte) (value >> 8), (byte) value };
	}

	public static int bytesToInt(byte[] b) {
		// Masking with 0xff stops sign extension of each byte; without it {0, 0, 1, 0xff} would
		// read as -1 instead of 511.
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8
				| (b[3] & 0xff);
	}

	private static void write(InputStream in, File to) throws IOException {
		// The output is closed even if the copy throws; the input belongs to the caller.
		OutputStream out = new FileOutputStream(to);
		try {
			HttpUtil.copy(in, out);
		} finally {
			out.close();
		}
	}
}
