/*
 * Builds a lookup from lower-case file extensions to MIME types once, when the class loads: a
 * static block copies a two-column table into the public map. Callers read the map directly, as
 * the class has no methods.
 */
package com.quararex.in.maiku.api;

import java.util.HashMap;
import java.util.Map;

public class Consts {

	/**
	 * Lower-case file extension to MIME type, for opening an attachment in a viewer.
	 */
	public static final Map<String, String> extensionAndMime = new HashMap<String, String>();

	static {
		// Each pair is extension then type. Every extension appears once, while one type may serve
		// several: htm and html both give text/html, and jpeg and jpg both give image/jpeg.
		String[][] types = { { "ai", "application/postscript" },
				{ "avi", "video/x-msvideo" }, { "bmp", "image/bmp" },
				{ "css", "text/css" }, { "doc", "application/msword" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "gif", "image/gif" }, { "htm", "text/html" },
				{ "html", "text/html" }, { "jpeg", "image/jpeg" },
				{ "jpg", "image/jpeg" }, { "js", "application/javascript" },
				{ "mid", "audio/midi" }, { "mov", "video/quicktime" },
				{ "mp3", "audio/mpeg" }, { "mp4", "video/mp4" },
				{ "mpeg", "video/mpeg" }, { "mpg", "video/mpeg" },
				{ "pdf", "application/pdf" }, { "png", "image/png" },
				{ "ppt", "application/vnd.ms-powerpoint" },
				{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
				{ "psd", "image/vnd.adobe.photoshop" },
				{ "rar", "application/x-rar-compressed" },
				{ "swf", "application/x-shockwave-flash" },
				{ "tiff", "image/tiff" }, { "txt", "text/plain" },
				{ "vsd", "application/vnd.visio" }, { "wav", "audio/x-wav" },
				{ "wma", "audio/x-ms-wma" }, { "xls", "application/vnd.ms-excel" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
				{ "zip", "application/zip" }, { "amr", "audio/amr" },
				{ "3gp", "video/3gpp" }, { "apk", "application/vnd.android.package-archive" } };
		for (String[] type : types) {
			// Keys go in exactly as written, so a caller must lower-case an extension first.
			// get("JPG") finds nothing and returns null, as does any extension not listed.
			extensionAndMime.put(type[0], type[1]);
		}
	}
}
