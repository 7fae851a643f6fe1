/*
 * Routes content URIs for notes, attachments, categories and tags to their SQLite tables. The
 * static matcher turns a URI into a code, and target() turns the code into a Target holding the
 * table, any filter the URI's segments imply and the URI to notify. Each query, insert, update and
 * delete merges that filter with the caller's selection before calling the database. After every
 * write, notifyChange alerts observers so that cursors opened by query reload; the helper they all
 * use is made in onCreate, which the platform runs first.
 */
package com.quararex.in.maiku.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.provider.MaikuContract.Attachs;
import com.quararex.in.maiku.provider.MaikuContract.Categorys;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.provider.MaikuContract.Tags;
import com.quararex.in.maiku.provider.MaikuDatabase.Tables;

/**
 * Serves MaikuContract.CONTENT_AUTHORITY over MaikuDatabase. Projections, selections and orders
 * pass through as the callers give them; the provider adds only what the URI itself says.
 */
public class MaikuProvider extends ContentProvider {

    /**
     * The codes only label URI patterns for the switches below. The hundreds digit groups them by
     * table: 1xx notes, 2xx attachments, 3xx categories, 4xx tags.
     */
    private static final int NOTES = 100;
    private static final int NOTES_ID = 101;
    private static final int NOTES_SEARCH = 102;
    private static final int NOTES_TAG = 103;
    private static final int NOTES_ID_ATTACHS = 104;
    private static final int NOTES_FOREVER_DELETE = 105;
    private static final int NOTES_EXP = 106;
    private static final int ATTACHS = 200;
    private static final int ATTACHS_ID = 201;
    private static final int ATTACHS_EXP = 202;
    private static final int CATEGORYS = 300;
    private static final int CATEGORYS_ID = 301;
    private static final int CATEGORYS_RID = 302;
    private static final int CATEGORYS_EXP = 303;
    private static final int TAGS = 400;
    private static final int TAGS_ID = 401;
    private static final int TAGS_EXP = 402;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
	final String authority = MaikuContract.CONTENT_AUTHORITY;
	sUriMatcher.addURI(authority, "notes", NOTES);
	// Literal segments such as foreverdeleted and exp cannot collide with notes/#, since # matches
	// digits only. The * in search, tag and rid matches any single segment of text.
	sUriMatcher.addURI(authority, "notes/foreverdeleted", NOTES_FOREVER_DELETE);
	sUriMatcher.addURI(authority, "notes/exp", NOTES_EXP);
	sUriMatcher.addURI(authority, "notes/search/*", NOTES_SEARCH);
	sUriMatcher.addURI(authority, "notes/tag/*", NOTES_TAG);
	sUriMatcher.addURI(authority, "notes/#", NOTES_ID);
	sUriMatcher.addURI(authority, "notes/#/attachs", NOTES_ID_ATTACHS);
	sUriMatcher.addURI(authority, "attachs", ATTACHS);
	sUriMatcher.addURI(authority, "attachs/exp", ATTACHS_EXP);
	sUriMatcher.addURI(authority, "attachs/#", ATTACHS_ID);
	sUriMatcher.addURI(authority, "categorys", CATEGORYS);
	sUriMatcher.addURI(authority, "categorys/exp", CATEGORYS_EXP);
	sUriMatcher.addURI(authority, "categorys/rid/*", CATEGORYS_RID);
	sUriMatcher.addURI(authority, "categorys/#", CATEGORYS_ID);
	sUriMatcher.addURI(authority, "tags", TAGS);
	sUriMatcher.addURI(authority, "tags/exp", TAGS_EXP);
	sUriMatcher.addURI(authority, "tags/#", TAGS_ID);
    }

    private MaikuDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
	// Only builds the helper; getReadableDatabase and getWritableDatabase open the database on
	// first use, and returning true marks the provider as loaded.
	mOpenHelper = new MaikuDatabase(getContext());
	return true;
    }

    @Override
    public String getType(Uri uri) {
	// Item types go to URIs that name one row, by _id or by remote id. List types go to all
	// others, including notes/<id>/attachs, which names the attachments of one note. Unknown URIs
	// throw here, as in target().
	switch (sUriMatcher.match(uri)) {
	case NOTES:
	case NOTES_SEARCH:
	case NOTES_TAG:
	case NOTES_FOREVER_DELETE:
	case NOTES_EXP:
	    return Notes.CONTENT_TYPE;
	case NOTES_ID:
	    return Notes.CONTENT_ITEM_TYPE;
	case NOTES_ID_ATTACHS:
	case ATTACHS:
	case ATTACHS_EXP:
	    return Attachs.CONTENT_TYPE;
	case ATTACHS_ID:
	    return Attachs.CONTENT_ITEM_TYPE;
	case CATEGORYS:
	case CATEGORYS_EXP:
	    return Categorys.CONTENT_TYPE;
	case CATEGORYS_ID:
	case CATEGORYS_RID:
	    return Categorys.CONTENT_ITEM_TYPE;
	case TAGS:
	case TAGS_EXP:
	    return Tags.CONTENT_TYPE;
	case TAGS_ID:
	    return Tags.CONTENT_ITEM_TYPE;
	default:
	    throw new IllegalArgumentException("Unknown uri: " + uri);
	}
    }

    /** The table a URI names, and the filter its own segments add. */
    private static final class Target {
	/**
	 * table and notify are set by the constructor, while where and args are set only by where(). A
	 * Target made without where() therefore adds no filter, and its args stay an empty array,
	 * never null.
	 */
	String table;
	String where;
	String[] args = new String[0];
	Uri notify;

	Target(String table, Uri notify) {
	    this.table = table;
	    this.notify = notify;
	}

	Target where(String where, String... args) {
	    this.where = where;
	    this.args = args;
	    return this;
	}

	/**
	 * Puts the URI's filter ahead of the caller's, each in parentheses so an OR in either stays
	 * contained: "_id=?" with "deleted = ?" gives "(_id=?) AND (deleted = ?)". With no URI filter,
	 * the caller's selection passes unchanged, even when null.
	 */
	String selection(String selection) {
	    if (TextUtils.isEmpty(where)) {
		return selection;
	    }
	    return TextUtils.isEmpty(selection) ? where : "(" + where + ") AND ("
		    + selection + ")";
	}

	/**
	 * Arguments follow the same order as the merged selection, URI ones first: {"5"} with {"0"}
	 * gives {"5","0"}. Without caller arguments the URI's own are used; if both are empty, the
	 * caller's null or empty array comes back as it was.
	 */
	String[] selectionArgs(String[] selectionArgs) {
	    if (selectionArgs == null || selectionArgs.length == 0) {
		return args.length == 0 ? selectionArgs : args;
	    }
	    String[] all = new String[args.length + selectionArgs.length];
	    System.arraycopy(args, 0, all, 0, args.length);
	    System.arraycopy(selectionArgs, 0, all, args.length,
		    selectionArgs.length);
	    return all;
	}
    }

    /**
     * Decides the table, URI filter and notify URI for each match code. Codes listed together
     * share a bare table target, so any filtering for them comes from the caller's selection.
     */
    private Target target(Uri uri) {
	switch (sUriMatcher.match(uri)) {
	case NOTES:
	case NOTES_SEARCH:
	case NOTES_FOREVER_DELETE:
	case NOTES_EXP:
	    return new Target(Tables.NOTE_TABLE, Notes.CONTENT_URI);
	case NOTES_ID:
	    return new Target(Tables.NOTE_TABLE, Notes.CONTENT_URI).where(
		    BaseColumns._ID + "=?", Notes.getNoteId(uri));
	// The tag is wrapped in % for a substring match, so tag "work" also matches a note tagged
	// "homework". The user id is read from Inote on each call.
	case NOTES_TAG:
	    // The tag list passes no selection: the same filter getNoteCountByTag counts with.
	    return new Target(Tables.NOTE_TABLE, Notes.CONTENT_URI).where(
		    Notes.NOTE_TAGS + " like ? and " + MaikuContract.SyncColumns.DELETED
			    + " = ? and " + MaikuContract.SyncColumns.UID + "=?",
		    "%" + Notes.getTag(uri) + "%", "0", Inote.getUserSndaID());
	case NOTES_ID_ATTACHS:
	    // Reads the attachment table but notifies the notes URI, which also reaches cursors opened
	    // under notes/<id>/attachs. Only rows of type 0 that are not deleted are served.
	    return new Target(Tables.ATTACH_TABLE, Notes.CONTENT_URI).where(
		    Attachs.NOTE_ID + "=? and " + Attachs.ATTACH_TYPE + " = ? and "
			    + MaikuContract.SyncColumns.DELETED + " = ?",
		    Notes.getNoteId(uri), "0", "0");
	case ATTACHS:
	case ATTACHS_EXP:
	    return new Target(Tables.ATTACH_TABLE, Attachs.CONTENT_URI);
	case ATTACHS_ID:
	    return new Target(Tables.ATTACH_TABLE, Attachs.CONTENT_URI).where(
		    BaseColumns._ID + "=?", Attachs.getAttachId(uri));
	case CATEGORYS:
	case CATEGORYS_EXP:
	    return new Target(Tables.CATEGORY_TABLE, Categorys.CONTENT_URI);
	case CATEGORYS_ID:
	    return new Target(Tables.CATEGORY_TABLE, Categorys.CONTENT_URI).where(
		    BaseColumns._ID + "=?", Categorys.getCategoryId(uri));
	case CATEGORYS_RID:
	    // Matches on the server-side id from categorys/rid/<rid> instead of the local _id.
	    return new Target(Tables.CATEGORY_TABLE, Categorys.CONTENT_URI).where(
		    MaikuContract.SyncColumns.REMOTE_ENTITY_ID + "=?",
		    Categorys.getCategoryRId(uri));
	case TAGS:
	case TAGS_EXP:
	    return new Target(Tables.TAG_TABLE, Tags.CONTENT_URI);
	case TAGS_ID:
	    return new Target(Tables.TAG_TABLE, Tags.CONTENT_URI).where(
		    BaseColumns._ID + "=?", uri.getPathSegments().get(1));
	default:
	    throw new IllegalArgumentException("Unknown uri: " + uri);
	}
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
	    String[] selectionArgs, String sortOrder) {
	Target t = target(uri);
	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	// Group-by and having are always null, so a URI cannot ask for grouping, though a projection
	// may still use expressions.
	Cursor c = db.query(t.table, projection, t.selection(selection),
		t.selectionArgs(selectionArgs), null, null, sortOrder);
	// The cursor watches the very URI it was opened with. A notify on the table URI reaches it
	// too, since the platform delivers a change to observers of paths beneath the one notified.
	c.setNotificationUri(getContext().getContentResolver(), uri);
	return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
	Target t = target(uri);
	// The URI's filter plays no part in an insert, only its table. insertOrThrow raises
	// SQLException on a failed insert instead of returning -1, so no change is notified then.
	long id = mOpenHelper.getWritableDatabase().insertOrThrow(t.table, null,
		values);
	notifyChange(t);
	// The new row's URI is the notify URI with the row id appended, for example /42 for row 42.
	return ContentUris.withAppendedId(t.notify, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
	Target t = target(uri);
	int count = mOpenHelper.getWritableDatabase().update(t.table, values,
		t.selection(selection), t.selectionArgs(selectionArgs));
	// Observers are notified even when no row matched and the count is 0.
	notifyChange(t);
	return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	Target t = target(uri);
	int count = mOpenHelper.getWritableDatabase().delete(t.table,
		t.selection(selection), t.selectionArgs(selectionArgs));
	notifyChange(t);
	return count;
    }

    private void notifyChange(Target t) {
	getContext().getContentResolver().notifyChange(t.notify, null);
	if (Tables.ATTACH_TABLE.equals(t.table)) {
	    // AttachsFragment observes notes/<id>/attachs, which only the notes uri reaches.
	    getContext().getContentResolver().notifyChange(Notes.CONTENT_URI, null);
	}
    }
}
