/*
 * Static helpers that read and write notes, categories, attachments and tags through a
 * ContentResolver and map cursor rows onto the Note, Category and AttachFile models. Most
 * selections are limited to the user id returned by Inote.getUserSndaID(). Deletes here are soft:
 * they set an isDelete flag instead of removing rows. The isFinish and isUpdate flags written by
 * the edit and delete methods decide which rows getLocalUpdateNote, getLocalUpdateAttach,
 * getUpdateCategoryList and getNoteCountBySyncStatus return or count. Insert methods parse the new
 * row id out of the returned Uri and write it back into the model object, so callers can use that
 * id right away.
 */
package com.quararex.in.maiku.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MaiKuStorageV3 {

	/**
	 * Shared parser for the text date columns (createTime, updateTime, lastviewtime, uploadTime)
	 * read by the mapping methods; stored values must follow this pattern or parsing fails.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * Returns every category of the current user that is not soft-deleted, filling only _id, rid,
	 * name, version and p_id; returns an empty list when none match.
	 */
	public static List<Category> getLocalSimplePropertyCategorys(
			ContentResolver contentResolver) {
		List<Category> localCategoryList = new ArrayList<Category>();

		Cursor query = contentResolver.query(MaikuContract.Categorys.CONTENT_URI,
				null, "isDelete= ? and uid= ?",
				new String[] { String.valueOf(0), Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			do {
				Category localCategory = new Category();
				localCategory.set_ID(query.getLong(query
						.getColumnIndex("_id")));
				localCategory.setRid(query.getString(query
						.getColumnIndex("rid")));
				localCategory.setName(query.getString(query
						.getColumnIndex("name")));
				localCategory.setVersion(query.getString(query
						.getColumnIndex("version")));
				localCategory.set_pid(query.getLong(query
						.getColumnIndex("p_id")));
				localCategoryList.add(localCategory);
			} while (query.moveToNext());
		}
		query.close();
		return localCategoryList;
	}

	/**
	 * Builds a map from rid to version for the current user's notes that have a rid, deleted ones
	 * included. If two rows share a rid, the row read last wins.
	 */
	public static Map<String, String> getLocalSimplePropertyNotes(
			ContentResolver contentResolver) {
		Map<String, String> idVersionMap = new HashMap<String, String>();

		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
				new String[] { "rid", "version" }, "rid not null and uid=?",
				new String[] { Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			do {
				String key = query.getString(query
						.getColumnIndex("rid"));
				String value = query.getString(query
						.getColumnIndex("version"));
				idVersionMap.put(key, value);
			} while (query.moveToNext());
		}
		query.close();
		return idVersionMap;
	}

	/**
	 * Looks up the user's default category (ndefault 1, accessLevel 0). With no match it delegates
	 * to createLocalDefaultCategory, which returns null unless the current user is offline.
	 */
	public static Category getDefaultCategory(ContentResolver contentResolver) {
		Category category = new Category();
		Cursor query = contentResolver.query(MaikuContract.Categorys.CONTENT_URI,
				null, "ndefault= ? and accessLevel = ? and uid=?",
				new String[] { "1", "0", Inote.getUserSndaID() }, null);
		int count = query.getCount();
		if (count == 0) {
			category = MaiKuStorageV3.createLocalDefaultCategory(contentResolver);
		} else if (count == 1) {
			// Only _id, rid and name are copied; other fields keep the defaults of a new Category.
			if (query.moveToFirst()) {
				category.set_ID(query.getLong(query
						.getColumnIndex("_id")));
				category.setRid(query.getString(query
						.getColumnIndex("rid")));
				category.setName(query.getString(query
						.getColumnIndex("name")));
			}
		}
		query.close();
		return category;
	}

	/**
	 * Returns the first non-deleted attachment with this file name on the given note, or null. The
	 * selection has no uid term.
	 */
	public static AttachFile getAttachByNote_idAndName(String attachName,
			long note_id, ContentResolver contentResolver) {
		AttachFile file = null;
		Cursor cursor = contentResolver.query(
				MaikuContract.Attachs.CONTENT_URI,
				null,
				" filename = ? and note_id = ? and isDelete = 0",
				new String[] { attachName, String.valueOf(note_id) }, null);
		if (cursor.moveToFirst()) {
			file = MaiKuStorageV3.mappingCursor2AttachFile(cursor);
		}
		if(!cursor.isClosed()) cursor.close();
		return file;
	}

	/**
	 * Soft-deletes an attachment row and, when requested, removes its local file. An attachment
	 * with no rid always has its file removed, so for it the flag passed in does not matter.
	 */
	public static void deleteAttachByStatus(AttachFile attachFile,
			boolean isDeleteFile, ContentResolver contentResolver) {
		ContentValues value = new ContentValues();
		value.put("isDelete", 1);
		if (attachFile.getRid() == null)
			isDeleteFile = true;
		// Example: rid "x" and isDeleteFile false gives isFinish 1 and the file stays; rid null
		// gives isFinish 0 and the file is deleted.
		value.put("isFinish", isDeleteFile ? 0 : 1);
		contentResolver.update(MaikuContract.Attachs.CONTENT_URI, value,
				"_id = ?",
				new String[] { String.valueOf(attachFile.getId()) });
		if (isDeleteFile) {
			File fi = attachFile.getFile();
			try {
				fi.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates and inserts a default category only for an offline user; for anyone else nothing is
	 * written and null is returned.
	 */
	public static Category createLocalDefaultCategory(
			ContentResolver contentResolver) {
		Category category = null;
		if (Inote.getCurrentUser().isOffLineUser()) {
			category = new Category();
			category.setDefault(1);
			category.setName(Inote.instance
					.getString(R.string.offline_default_category_name));
			category.setAccessLevel(0);
			// addCategory inserts the row and sets the category's _ID from the returned Uri.
			MaiKuStorageV3.addCategory(contentResolver, category);
		}
		return category;
	}

	/**
	 * Inserts the note and copies the generated row id into it, so later saves can match it by
	 * _id.
	 */
	public static void addTempNoteByCreateAction(ContentResolver contentResolver,
			Note note) {
		Uri uri = contentResolver.insert(MaikuContract.Notes.CONTENT_URI,
				note.toContentValue());
		String _id = MaikuContract.Notes.getNoteId(uri);
		note.set_ID(Long.parseLong(_id));
	}

	/**
	 * Returns the current user's note with this row id, deleted or not, or null when there is
	 * none.
	 */
	public static Note getNoteBy_ID(long note_id, ContentResolver contentResolver) {
		Note note = null;
		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
				null, "_id=? and uid=?", new String[] {
						String.valueOf(note_id), Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			note = MaiKuStorageV3.mappinNoteByCursor(query);
		}
		query.close();
		return note;
	}

	/**
	 * Counts all of the current user's notes, soft-deleted rows included. Any exception is printed
	 * and 0 is returned.
	 */
	public static int getNoteTotalCountWithDelete(ContentResolver contentResolver) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
					new String[] { "count(_id) as count" }, "uid = ?",
					new String[] { Inote.getUserSndaID() }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}

	/**
	 * Same count as the overload above, but for an explicit uid instead of the current user.
	 */
	public static int getNoteTotalCountWithDelete(ContentResolver contentResolver,
			String uid) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
					new String[] { "count(_id) as count" }, "uid = ?",
					new String[] { uid }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}

	/**
	 * Returns the most recently viewed note that is neither deleted nor encrypted, or null when no
	 * note has a view time.
	 */
	public static Note getNoteBylastViewTime(ContentResolver contentResolver) {
		Note note = null;
		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
				null, "lastviewtime not null and uid=? and isDelete = ?"
						+ " and encrypted = ?", new String[] {
						Inote.getUserSndaID(), "0", "0" }, "lastviewtime desc");
		if (query.moveToFirst()) {
			note = MaiKuStorageV3.mappinNoteByCursor(query);
		}
		query.close();
		return note;
	}

	/**
	 * Returns the most recently updated visible, unencrypted note. When nothing matches, an empty
	 * new Note is returned rather than null.
	 */
	public static Note getNoteBylastUpdate(ContentResolver contentResolver) {
		Note note = new Note();
		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
				null, "uid=? and isDelete = ?"
						+ " and encrypted = ?", new String[] {
						Inote.getUserSndaID(), "0", "0" }, "updateTime desc");
		if (query.moveToFirst()) {
			note = MaiKuStorageV3.mappinNoteByCursor(query);
		}
		query.close();
		return note;
	}

	/**
	 * Returns "" when no row matches; a matched row whose rid column is NULL yields null.
	 */
	public static String getNoteRidBy_ID(long note_id,
			ContentResolver contentResolver) throws ParseException {
		String rid = "";
		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
				null, "_id=? and uid=?", new String[] {
						String.valueOf(note_id), Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			rid = query.getString(query
					.getColumnIndex("rid"));
		}
		query.close();
		return rid;
	}

	/**
	 * Returns 0 when no note has this rid for the current user; updateNoteByRid passes that value
	 * on unchanged.
	 */
	public static long getNoteIDByRID(String rid, ContentResolver contentResolver)
			throws ParseException {
		long _id = 0;
		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI,
				null, "rid=? and uid=?", new String[] {
						rid, Inote.getUserSndaID() }, null);
		try {
			if (query.moveToFirst()) {
				_id = query.getLong(query
						.getColumnIndex("_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			query.close();
		}
		return _id;
	}

	/**
	 * Counts non-deleted attachments of filetype 0 on the note.
	 */
	public static int getAttachCountByNote_ID(long note_id,
			ContentResolver contentResolver) {
		String[] projection = { "count(_id) as count" };
		Cursor query = contentResolver.query(MaikuContract.Attachs.CONTENT_URI,
				projection, "note_id=? and uid=? and filetype = ? and isDelete = ?",
				new String[] { String.valueOf(note_id), Inote.getUserSndaID(),
						"0", "0" }, null);
		// A count(_id) query yields exactly one row even when nothing matches, so moveToFirst
		// succeeds and getInt(0) returns 0 in that case. The other count methods below rely on the
		// same fact.
		query.moveToFirst();

		int attachCount = query.getInt(0);
		query.close();
		return attachCount;
	}

	/**
	 * Collects the rids of the note's non-deleted filetype-0 attachments, skipping rows with no
	 * rid text, so attachments that have no rid are left out.
	 */
	public static List<String> getAttachRidByNote_ID(long note_id,
			ContentResolver contentResolver) {
		Cursor cursor = contentResolver
				.query(MaikuContract.Attachs.CONTENT_URI,
						null,
						"note_id=? and uid=? and filetype = ? and isDelete = ?",
						new String[] { String.valueOf(note_id),
								Inote.getUserSndaID(), "0", "0" },
						null);
		List<String> ls = Lists.newArrayList();
		if (cursor.moveToFirst()) {
			do {
				String rid = cursor.getString(cursor
						.getColumnIndex("rid"));
				if (StringUtil.hasText(rid)) {
					ls.add(rid);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ls;
	}

	/**
	 * Same selection as getAttachRidByNote_ID, but each row is mapped to a full AttachFile.
	 */
	public static List<AttachFile> getAttachFileList(long note_id,
			ContentResolver contentResolver) {
		Cursor cursor = contentResolver
				.query(MaikuContract.Attachs.CONTENT_URI,
						null,
						"note_id=? and uid=? and filetype = ? and isDelete = ?",
						new String[] { String.valueOf(note_id),
								Inote.getUserSndaID(), "0", "0" },
						null);
		List<AttachFile> attachFiles = Lists.newArrayList();
		if (cursor.moveToFirst()) {
			do {
				attachFiles.add(MaiKuStorageV3.mappingCursor2AttachFile(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return attachFiles;
	}

	/**
	 * Returns the current user's non-deleted attachment with this row id, or null when it is
	 * missing or the query throws.
	 */
	public static AttachFile getAttachFileBy_id(long _id,
			ContentResolver contentResolver) {
		AttachFile file = null;
		Cursor cursor = null;
		try {
			cursor = contentResolver
					.query(MaikuContract.Attachs.CONTENT_URI,
							null,
							"_id=? and uid=? and isDelete = ?",
							new String[] { String.valueOf(_id),
									Inote.getUserSndaID(), "0" },
							null);
			if (cursor.moveToFirst()) {
				file = MaiKuStorageV3.mappingCursor2AttachFile(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return file;
	}

	/**
	 * Copies one attachment row into a new AttachFile. The cursor must already sit on a row and
	 * must include every column read here.
	 */
	private static AttachFile mappingCursor2AttachFile(Cursor cursor) {
		AttachFile file = new AttachFile();
		file.setId(cursor.getInt(cursor
				.getColumnIndex("_id")));
		file.setFileName(cursor.getString(cursor
				.getColumnIndex("filename")));
		file.setFileDownPath(cursor.getString(cursor
				.getColumnIndex("filepath")));
		file.setFileSize(cursor.getInt(cursor
				.getColumnIndex("filesize")));
		file.setFileType(cursor.getInt(cursor
				.getColumnIndex("filetype")));
		// A parse failure is printed and uploadTime is left unset; the columns after it are still
		// read.
		try {
			file.setUploadTime(dateFormat
					.parse(cursor.getString(cursor
							.getColumnIndex("uploadTime"))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		file.setNote_id(cursor.getInt(cursor
				.getColumnIndex("note_id")));
		file.setRid(cursor.getString(cursor
				.getColumnIndex("rid")));
		file.setUpdate(cursor.getInt(cursor
				.getColumnIndex("isUpdate")));
		file.setDelete(cursor.getInt(cursor
				.getColumnIndex("isDelete")));
		file.setFinish(cursor.getInt(cursor
				.getColumnIndex("isFinish")));
		file.setVersion(cursor.getString(cursor.getColumnIndex("version")));
		return file;
	}

	/**
	 * Counts the current user's notes that are not soft-deleted.
	 */
	public static int getTotalNoteCount(ContentResolver contentResolver) {
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Notes.CONTENT_URI, projection,
				"isDelete = ? and uid=?", new String[] {
						String.valueOf(0),
						Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count;
	}

	/**
	 * Counts visible notes directly in this category; notes in its sub-categories are not
	 * included.
	 */
	public static int getNoteCountByCate_ID(ContentResolver contentResolver,
			long cate_ID) {
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Notes.CONTENT_URI, projection,
				"cate_id=? and isDelete = ? and uid=?", new String[] {
						String.valueOf(cate_ID),
						String.valueOf(0),
						Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count;
	}

	/**
	 * Counts visible notes whose importanceStatus is 1, the value updateNoteStar writes for a
	 * starred note.
	 */
	public static int getNoteCountByImportance(ContentResolver contentResolver) {
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Notes.CONTENT_URI, projection,
				"importanceStatus=? and isDelete = ? and uid=?", new String[] {
						String.valueOf(1),
						String.valueOf(0),
						Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count;
	}

	/**
	 * Counts visible notes that either have no rid yet or carry both isUpdate 1 and isFinish 1.
	 * Example: a note with rid null counts, and so does a note with rid "a" after updateNoteStar;
	 * a note with rid "a" and isFinish 0 does not.
	 */
	public static int getNoteCountBySyncStatus(ContentResolver contentResolver) {
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver
				.query(MaikuContract.Notes.CONTENT_URI, projection,
						"(rid is null or (isUpdate = 1 and isFinish = 1)) and isDelete = ? and uid=? ",
						new String[] { String.valueOf(0),
								Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count;
	}

	/**
	 * Counts visible notes that have a lastviewtime, the same rows getNoteBylastViewTime orders.
	 */
	public static int getNoteCountByLastViewTime(ContentResolver contentResolver) {
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Notes.CONTENT_URI, projection,
				"lastviewtime not null and isDelete = ? and uid=? ", new String[] {
						String.valueOf(0),
						Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count;
	}

	/**
	 * True when any category names cate_ID as its p_id. Soft-deleted children also count, because
	 * the selection has no isDelete term.
	 */
	public static boolean getCategoryHasSubCategory(
			ContentResolver contentResolver, long cate_ID) {
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Categorys.CONTENT_URI, projection,
				"p_id = ? and uid=?", new String[] {
						String.valueOf(cate_ID), Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count != 0;
	}

	/**
	 * Inserts the attachment using its upload values and stores the generated row id on the
	 * object.
	 */
	public static void addAttachFile(ContentResolver contentResolver,
			AttachFile attachFile) {
		Uri uri = contentResolver.insert(MaikuContract.Attachs.CONTENT_URI,
				attachFile.toUploadContentValue());
		attachFile
				.setId(Long.parseLong(MaikuContract.Attachs.getAttachId(uri)));
	}

	/**
	 * Adds a tag for the current user unless the name is null, blank or a single comma, or a tag
	 * with that name already exists.
	 */
	public static void addTag(ContentResolver contentResolver, String tagName) {

		if (tagName == null) {
			return;
		}
		// trimStr only decides whether to skip; the lookup and the insert below both use tagName
		// as passed.
		String trimStr = tagName.trim();
		if (trimStr.length() == 0 || trimStr.equals("")
				|| trimStr.equals(",")) {
			return;
		}

		boolean exists = false;
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Tags.CONTENT_URI,
				new String[] { "count(_id) as count" }, "name=? and uid=?",
				new String[] { tagName, Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		exists = count == 0 ? false : true;
		if (!exists) {
			ContentValues values = new ContentValues();
			values.put("name", tagName);
			values.put("uid", Inote.getUserSndaID());
			Log.w("jane", "add tag " + tagName + " uid" + Inote.getUserSndaID());
			contentResolver.insert(MaikuContract.Tags.CONTENT_URI, values);
		}
	}

	/**
	 * Writes the note's save-action values onto its row, matched by _id and current uid; the note
	 * must already have its _ID set.
	 */
	public static void updateLocalNoteForSaveAction(ContentResolver contentResolver,
			Note note) {

		contentResolver.update(MaikuContract.Notes.CONTENT_URI,
				note.toSaveActionContentValue(), "_id=? and uid=?",
				new String[] { String.valueOf(note.get_ID()),
						Inote.getUserSndaID() });
	}

	/**
	 * Returns an empty new Category, not null, when no row matches; otherwise only _id, rid and
	 * name are filled.
	 */
	public static Category getCategoryBy_ID(ContentResolver contentResolver,
			long _id) {
		Category category = new Category();
		Cursor cursor = contentResolver.query(
				MaikuContract.Categorys.CONTENT_URI, null,
				"_id=? and uid=?", new String[] {
						String.valueOf(_id), Inote.getUserSndaID() }, null);
		if (cursor.moveToFirst()) {
			category.set_ID(cursor.getLong(cursor
					.getColumnIndex("_id")));
			category.setRid(cursor.getString(cursor
					.getColumnIndex("rid")));
			category.setName(cursor.getString(cursor
					.getColumnIndex("name")));
		}
		cursor.close();
		return category;
	}

	/**
	 * Returns every current-user note flagged isFinish 1, soft-deleted ones included. Such rows
	 * come from updateNoteStar and deleteNoteForUpdateBy_id.
	 */
	public static List<Note> getLocalUpdateNote(ContentResolver contentResolver)
			throws ParseException {
		List<Note> notes = new ArrayList<Note>();
		Cursor query = contentResolver.query(MaikuContract.Notes.CONTENT_URI, null,
				"isFinish = ? and uid=?", new String[] {
						String.valueOf(1),
						Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			do {
				notes.add(MaiKuStorageV3.mappinNoteByCursor(query));
			} while (query.moveToNext());
		}
		query.close();
		return notes;
	}

	/**
	 * Maps the cursor's current note row onto a new Note. The cursor must include all columns
	 * named here.
	 */
	private static Note mappinNoteByCursor(Cursor query) {
		Note note = new Note();
		note.set_ID(query.getLong(query.getColumnIndex("_id")));
		note.setRid(query.getString(query.getColumnIndex("rid")));
		note.setCate_id(query.getLong(query
				.getColumnIndex("cate_id")));
		note.setTitle(query.getString(query
				.getColumnIndex("title")));
		note.setContent(query.getString(query
				.getColumnIndex("content")));
		note.setTags(query.getString(query
				.getColumnIndex("tags")));
		note.setVersion(query.getString(query
				.getColumnIndex("version")));
		note.setEncrypted(query.getInt(query
				.getColumnIndex("encrypted")));
		// All three dates share one try block: if createTime fails to parse, updateTime and
		// lastViewTime are left unset too, while the fields after the block are still filled.
		try {
			note.setCreateTime(dateFormat.parse(query.getString(query
					.getColumnIndex("createTime"))));
			note.setUpdateTime(dateFormat.parse(query.getString(query
					.getColumnIndex("updateTime"))));
			String lastViewDate = query.getString(query
					.getColumnIndex("lastviewtime"));
			if (lastViewDate != null) {
				note.setLastViewTime(dateFormat.parse(lastViewDate));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		note.setDelete(query.getInt(query
				.getColumnIndex("isDelete")));
		note.setCheckSum(query.getString(query
				.getColumnIndex("checksum")));
		note.setImportanceStatus(query.getInt(query
				.getColumnIndex("importanceStatus")));
		note.setSourceUrl(query.getString(query
				.getColumnIndex("sourceUrl")));
		return note;
	}

	/**
	 * Merges a note from a remote copy, matched by rid. First its local row id is resolved, then
	 * local attachments missing from the note are soft-deleted, then attachments with unknown rids
	 * are inserted, and last the note row itself is updated.
	 */
	public static void updateNoteByRid(ContentResolver contentResolver, Note note)
			throws ParseException {
		long _id = getNoteIDByRID(note.getRid(), contentResolver);

		// Example: local rids {a, b} and note attachments {b, c}. Here a is soft-deleted, b is
		// kept, and c is inserted below if no row has rid c.
		List<String> attachFiles = getAttachRidByNote_ID(_id, contentResolver);
		for (String _rid : attachFiles) {
			boolean gotIt = false;
			for (AttachFile attach : note.getAttachFiles()) {
				if (_rid.equals(attach.getRid())) {
					gotIt = true;
					break;
				}
			}
			if (!gotIt) {
				deleteAttachWithRID(contentResolver, _rid);
			}
		}

		// Each attachment gets the local note id before its values are built, so an inserted row
		// points at this note.
		for (AttachFile attach : note.getAttachFiles()) {
			attach.setNote_id(_id);
			Cursor cursor = contentResolver.query(
					MaikuContract.Attachs.CONTENT_URI,
					new String[] { "count(_id) as count" },
					"rid = ? and uid=?", new String[] { attach.getRid(),
							Inote.getUserSndaID() }, null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			// The count covers any of the user's attachment rows with this rid, on any note and
			// deleted or not. An existing row is neither inserted again nor updated.
			if (count == 0) {
				contentResolver.insert(MaikuContract.Attachs.CONTENT_URI,
						attach.toContentValue());
			}
		}

		contentResolver.update(MaikuContract.Notes.CONTENT_URI,
				note.toContentValue(), "rid=? and uid=?", new String[] {
						note.getRid(), Inote.getUserSndaID() });
	}

	/**
	 * Writes all of the note's values onto the row matched by its _ID and the current uid.
	 */
	public static void updateNoteBy_id(ContentResolver contentResolver, Note note) {
		contentResolver.update(MaikuContract.Notes.CONTENT_URI,
				note.toContentValue(), "_id=? and uid=?", new String[] {
						String.valueOf(note.get_ID()), Inote.getUserSndaID() });
	}

	/**
	 * Sets or clears the star and raises isUpdate and isFinish, so the note is counted by
	 * getNoteCountBySyncStatus and returned by getLocalUpdateNote. The selection has no uid term.
	 */
	public static void updateNoteStar(ContentResolver contentResolver, long _id,
			boolean addStar) {
		ContentValues values = new ContentValues();
		values.put("importanceStatus", addStar ? 1 : 0);
		values.put("isUpdate", 1);
		values.put("isFinish", 1);
		contentResolver.update(MaikuContract.Notes.CONTENT_URI, values,
				"_id=?",
				new String[] { String.valueOf(_id) });
	}

	/**
	 * Stamps the note as viewed now. Its _id arrives as a string and is used unchanged as the
	 * selection argument.
	 */
	public static void updateNotelastViewTime(ContentResolver contentResolver,
			String _id) {
		ContentValues values = new ContentValues();
		// The stored text is written with Note.dateFormat and parsed back by this class's
		// dateFormat, so both must use the same layout. getNoteBylastViewTime sorts on this text.
		values.put("lastviewtime",
				Note.dateFormat.format(new Date()));
		contentResolver.update(MaikuContract.Notes.CONTENT_URI, values,
				"_id=?", new String[] { _id });
	}

	/**
	 * Inserts the note, then inserts all of its attachments in one batch linked to the new row id.
	 * The note insert and the batch are separate calls, so a failed batch is printed while the
	 * note row stays.
	 */
	public static void addNote(ContentResolver contentResolver, Note note) {
		Uri uri = contentResolver.insert(MaikuContract.Notes.CONTENT_URI,
				note.toContentValue());

		note.set_ID(Long.parseLong(MaikuContract.Notes.getNoteId(uri)));

		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		List<AttachFile> attachFiles = note.getAttachFiles();
		for (AttachFile attachFile : attachFiles) {
			attachFile.setNote_id(note.get_ID());
			ContentProviderOperation.Builder subBuilder = ContentProviderOperation
					.newInsert(MaikuContract.Attachs.CONTENT_URI);
			subBuilder.withValues(attachFile.toContentValue());
			batch.add(subBuilder.build());
		}
		// applyBatch is skipped for a note without attachments.
		if (batch.size() > 0) {
			try {
				contentResolver.applyBatch("com.quararex.in.maiku", batch);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Soft-deletes the category matched by rid, then every note whose cate_id equals the
	 * category's local _ID, so the Category passed in needs both values set. isFinish is left as
	 * it is.
	 */
	public static void deleteCategoryWithNoteByRID(ContentResolver contentResolver,
			Category category) {
		ContentValues values = new ContentValues();
		values.put("isDelete", 1);
		contentResolver.update(MaikuContract.Categorys.CONTENT_URI, values,
				"rid =? and uid=?", new String[] {
						category.getRid(), Inote.getUserSndaID() });

		contentResolver.update(MaikuContract.Notes.CONTENT_URI, values,
				"cate_id =? and uid=?", new String[] {
						String.valueOf(category.get_ID()),
						Inote.getUserSndaID() });
	}

	/**
	 * Soft-deletes the category and its direct notes after a local edit. isFinish is raised only
	 * when the category has a rid, so a category that has no rid is not returned by
	 * getUpdateCategoryList. The notes get isDelete only.
	 */
	public static void deleteCategoryByEditAction(ContentResolver contentResolver,
			Category category) {
		ContentValues values = new ContentValues();
		values.put("isDelete", 1);
		category.setDelete(1);
		if (StringUtil.hasText(category.getRid())) {
			values.put("isFinish", 1);
		}
		contentResolver.update(MaikuContract.Categorys.CONTENT_URI, values,
				"_id =? and uid=?", new String[] {
						String.valueOf(category.get_ID()),
						Inote.getUserSndaID() });

		ContentValues noteValues = new ContentValues();
		noteValues.put("isDelete", 1);
		category.setDelete(1);
		contentResolver.update(MaikuContract.Notes.CONTENT_URI, noteValues,
				"cate_id =? and uid=?", new String[] {
						String.valueOf(category.get_ID()),
						Inote.getUserSndaID() });
	}

	/**
	 * Overwrites the row matched by rid with the category's full values after marking the object
	 * deleted, so the deleted state comes from category.toContentValue().
	 */
	public static void deleteCategoryBySyncFinishAction(ContentResolver contentResolver,
			Category category) {
		ContentValues values = new ContentValues();
		values.put("isDelete", 1);
		category.setDelete(1);
		values.put("isFinish", 0);
		contentResolver.update(MaikuContract.Categorys.CONTENT_URI, category
				.toContentValue(), "rid =? and uid=?", new String[] {
				category.getRid(), Inote.getUserSndaID() });
	}

	/**
	 * Returns non-deleted current-user attachments flagged isFinish 1, filling only the fields set
	 * below. Unlike mappingCursor2AttachFile, a bad uploadTime is thrown to the caller as
	 * ParseException.
	 */
	public static List<AttachFile> getLocalUpdateAttach(ContentResolver contentResolver)
			throws ParseException {
		List<AttachFile> attachFiles = new ArrayList<AttachFile>();
		Cursor query = contentResolver.query(MaikuContract.Attachs.CONTENT_URI, null,
				"isDelete= ? and isFinish = ? and uid=?", new String[] {
						String.valueOf(0),
						String.valueOf(1),
						Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			do {
				AttachFile attachFile = new AttachFile();
				attachFile.setId(query.getLong(query
						.getColumnIndex("_id")));
				attachFile.setRid(query.getString(query
						.getColumnIndex("rid")));
				attachFile.setFileName(query.getString(query
						.getColumnIndex("filename")));
				attachFile.setFileType(query.getInt(query
						.getColumnIndex("filetype")));
				attachFile.setUploadTime(dateFormat.parse(query.getString(query
						.getColumnIndex("uploadTime"))));
				attachFile.setNote_id(query.getLong(query
						.getColumnIndex("note_id")));
				attachFile.setDelete(query.getInt(query
						.getColumnIndex("isDelete")));
				attachFiles.add(attachFile);
			} while (query.moveToNext());
		}
		query.close();
		return attachFiles;
	}

	/**
	 * Inserts the category and stores the generated row id on it.
	 */
	public static void addCategory(ContentResolver contentResolver,
			Category category) {
		Uri uri = contentResolver.insert(
				MaikuContract.Categorys.CONTENT_URI, category
						.toContentValue());
		category.set_ID(Long.parseLong(MaikuContract.Categorys
				.getCategoryId(uri)));
	}

	/**
	 * Writes all of the category's values onto the row matched by its _ID and the current uid.
	 */
	public static void updateCategory(ContentResolver contentResolver,
			Category category) {
		contentResolver.update(MaikuContract.Categorys.CONTENT_URI,
				category.toContentValue(), "_id =? and uid=?",
				new String[] { String.valueOf(category.get_ID()),
						Inote.getUserSndaID() });
	}

	/**
	 * Applies two updates in one batch: the category's own edited values, then its accessLevel
	 * copied to the rows whose p_id is this category. Children of those children are not touched.
	 * Batch failures are only printed.
	 */
	public static void updateCategoryForEditAction(ContentResolver contentResolver,
			Category category) {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		ContentProviderOperation.Builder subBuilder = ContentProviderOperation
				.newUpdate(MaikuContract.Categorys.CONTENT_URI);
		subBuilder.withValues(category.toUpdateContentValue());
		subBuilder.withSelection("_id =? and uid=?", new String[] {
				String.valueOf(category.get_ID()), Inote.getUserSndaID() });
		batch.add(subBuilder.build());

		// Child categories take over the parent's access level
		ContentValues value = new ContentValues();
		value.put("accessLevel",
				category.getAccessLevel());
		ContentProviderOperation.Builder childrenBuilder = ContentProviderOperation
				.newUpdate(MaikuContract.Categorys.CONTENT_URI);
		childrenBuilder.withValues(value);
		childrenBuilder.withSelection("p_id = ? and uid=?", new String[] {
				String.valueOf(category.get_ID()), Inote.getUserSndaID() });
		batch.add(childrenBuilder.build());
		try {
			contentResolver.applyBatch("com.quararex.in.maiku", batch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every current-user category flagged isFinish 1, soft-deleted ones included, with its
	 * delete flag copied so callers can tell the two kinds apart.
	 */
	public static List<Category> getUpdateCategoryList(ContentResolver contentResolver)
			throws ParseException {
		List<Category> categories = new ArrayList<Category>();
		Cursor query = contentResolver.query(MaikuContract.Categorys.CONTENT_URI,
				null, "isFinish = ? and uid=?", new String[] {
						String.valueOf(1),
						Inote.getUserSndaID() }, null);
		if (query.moveToFirst()) {
			do {
				Category category = new Category();
				category.set_ID(query.getLong(query
						.getColumnIndex("_id")));
				category.setRid(query.getString(query
						.getColumnIndex("rid")));
				category.setName(query.getString(query
						.getColumnIndex("name")));
				category.set_pid(query.getInt(query
						.getColumnIndex("p_id")));
				category
						.setAccessLevel(query.getInt(query
								.getColumnIndex("accessLevel")));
				category.setVersion(query.getString(query
						.getColumnIndex("version")));
				category.setDelete(query.getInt(query
						.getColumnIndex("isDelete")));
				categories.add(category);
			} while (query.moveToNext());
		}
		query.close();
		return categories;
	}

	/**
	 * Soft-deletes the note and flags isFinish 1, so getLocalUpdateNote still returns it. The
	 * selection has no uid term.
	 */
	public static void deleteNoteForUpdateBy_id(ContentResolver contentResolver,
			long _id) {
		ContentValues values = new ContentValues();
		values.put("isDelete", 1);
		values.put("isFinish", 1);
		contentResolver.update(MaikuContract.Notes.CONTENT_URI, values,
				"_id=?",
				new String[] { String.valueOf(_id) });
	}

	/**
	 * The tag is wrapped in % wildcards, so this is a substring match on the tags text. Example:
	 * tag "work" also counts a note tagged "homework", and a % or _ in the tag acts as a wildcard.
	 */
	public static int getNoteCountByTag(ContentResolver contentResolver, String tag) {
		String sqlKey = "%" + tag + "%";
		String[] projection = { "count(_id) as count" };
		Cursor cursorCount = contentResolver.query(
				MaikuContract.Notes.CONTENT_URI, projection,
				"tags like ? and isDelete = ? and uid=?", new String[] {
						sqlKey, String.valueOf(0),
						Inote.getUserSndaID() }, null);
		cursorCount.moveToFirst();
		int count = cursorCount.getInt(0);
		cursorCount.close();
		return count;
	}

	/**
	 * Soft-deletes every current-user attachment with this rid and clears isFinish;
	 * getLocalUpdateAttach then skips it on both flags.
	 */
	public static void deleteAttachWithRID(ContentResolver contentResolver,
			String _rid) {
		ContentValues values = new ContentValues();
		values.put("isDelete", 1);
		values.put("isFinish", 0);
		contentResolver.update(MaikuContract.Attachs.CONTENT_URI, values,
				"rid =? and uid=?", new String[] {
						_rid, Inote.getUserSndaID() });
	}

	/**
	 * Same as deleteAttachWithRID, but matched by local row id.
	 */
	public static void deleteAttachWith_ID(ContentResolver contentResolver,
			long _id) {
		ContentValues values = new ContentValues();
		values.put("isDelete", 1);
		values.put("isFinish", 0);
		contentResolver.update(MaikuContract.Attachs.CONTENT_URI, values,
				"_id =? and uid=?", new String[] {
						String.valueOf(_id), Inote.getUserSndaID() });
	}

	public static void updateLocalNoteInfo2Remote(ContentResolver contentResolver) {
		// Records stored under the offline uid "-1" are moved to the current user
		ContentValues categoryValue = new ContentValues();
		// Categories that get the current uid also lose their default flag, so getDefaultCategory
		// no longer finds them as this user's default.
		String userSndaID = Inote.getUserSndaID();
		categoryValue.put("uid", userSndaID);
		categoryValue.put("ndefault", "0");
		contentResolver.update(MaikuContract.Categorys.CONTENT_URI_EXP,
				categoryValue, "uid = ?",
				new String[] { "-1" });

		ContentValues value = new ContentValues();
		value.put("uid", userSndaID);
		// Notes with either of the two listed titles are not reassigned and keep uid "-1".
		contentResolver.update(MaikuContract.Notes.CONTENT_URI_EXP, value,
				"uid = ? and title not in ('小麦成长日记（职场篇）', "
						+ "'快速了解麦库，高效使用必读')",
				new String[] { "-1" });
		contentResolver.update(MaikuContract.Attachs.CONTENT_URI_EXP, value,
				"uid = ?", new String[] { "-1" });
		// Each "-1" tag is added again under the current uid through addTag, which skips names
		// that already exist, and is then deleted by its own _id. Tag names are therefore merged
		// without duplicates rather than moved.
		Cursor cursor = contentResolver.query(
				MaikuContract.Tags.CONTENT_URI_EXP, null,
				"uid = ?", new String[] { "-1" }, null);
		if (cursor.moveToFirst()) {
			do {
				MaiKuStorageV3.addTag(
						contentResolver,
						cursor.getString(cursor
								.getColumnIndex("name")));
				contentResolver.delete(MaikuContract.Tags.CONTENT_URI_EXP,
						"uid = ? and _id = ?", new String[] {
								"-1",
								String.valueOf(cursor.getLong(cursor
										.getColumnIndex("_id"))) });
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
}
