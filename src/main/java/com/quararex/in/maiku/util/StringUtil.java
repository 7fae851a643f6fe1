/*
 * Text helpers shared across the app: emptiness checks, MD5 hashing, joining, HTML stripping for
 * plain text and for the editor, truncation and timestamped file names. Several helpers return ""
 * instead of null, so callers can use the result directly.
 */
package com.quararex.in.maiku.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class StringUtil {

	/**
	 * False for null, "" and white space only.
	 */
	public static boolean hasText(String str) {
		// trim drops spaces and control characters, so a string of only spaces and newlines counts
		// as having no text.
		return str != null && str.trim().length() > 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, the checksum of a note's content. Null gives null.
	 */
	public static String md5(String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with %02x keeps leading zeros, so byte 0x0a becomes "0a" and every
				// digest is 32 characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Wraps the checked exceptions of getInstance and getBytes in an unchecked one, so
			// callers need no try.
			throw new IllegalStateException(e);
		}
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(it.next());
			// The separator goes only between items, so an empty collection gives "".
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * True when a tag other than a line break or a paragraph is left, e.g. an image or a table.
	 */
	public static boolean isRichText(String str) {
		return str != null
				&& str.replaceAll("(?i)<br\\s*/?\\s*>|</?p\\s*>", "")
						.matches("(?s).*<[a-zA-Z/!][^>]*>.*");
	}

	/**
	 * Plain text of an HTML body: every tag dropped and the common entities decoded. Null gives "".
	 */
	public static String removeHtmlTag(String str) {
		if (str == null) {
			return "";
		}
		// &amp; is decoded last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
		return str.replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * Drops every tag but line breaks, written "<br />", and paragraphs, which the editor turns
	 * into new lines itself.
	 */
	public static String removeHtmlTagForEditor(String str) {
		if (str == null) {
			return "";
		}
		// Breaks are first normalised to one spelling so the lookahead keeps them; for example,
		// "<BR>" becomes "<br />", while "<b>" is dropped.
		return str.replaceAll("(?i)<br\\s*/?\\s*>", "<br />")
				.replaceAll("(?i)<(?!br />|/?p>)[^>]*>", "")
				.replace("&nbsp;", " ");
	}

	/**
	 * The first length characters, followed by suffix when something was cut.
	 */
	public static String left(String str, int length, String suffix) {
		if (str == null) {
			return "";
		}
		// For example, left("abcdef", 4, "...") gives "abcd..."; a string exactly length long is
		// returned unchanged.
		return str.length() <= length ? str : str.substring(0, length) + suffix;
	}

	/**
	 * prefix plus the current time, e.g. "录音_20120305140709".
	 */
	public static String getDataFormatFileName(String prefix) {
		return prefix
				+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
						.format(new Date());
	}
}
