/*
 * Talks to the notes content provider through a ContentResolver and to MaikuDatabase directly. It
 * checks the created schema, the upgrade from 4 to 5, the URI forms that filter rows, and the MIME
 * types getType reports. Rows are written as raw ContentValues with uid 7 on notes, so the tests
 * depend only on MaikuContract's column names and URI builders.
 */
package com.quararex.in.maiku.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.provider.MaikuContract.Attachs;
import com.quararex.in.maiku.provider.MaikuContract.Categorys;
import com.quararex.in.maiku.provider.MaikuContract.Notes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaikuProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication()
	    .getContentResolver();

    /**
     * Inserts a visible note for uid 7 and reads its id from the second path segment of the
     * returned URI.
     */
    private long insertNote(String title, String tags) {
	ContentValues v = new ContentValues();
	v.put(Notes.NOTE_TITLE, title);
	v.put(Notes.NOTE_TAGS, tags);
	v.put("uid", "7");
	v.put("isDelete", 0);
	Uri uri = cr.insert(Notes.CONTENT_URI, v);
	return Long.parseLong(uri.getPathSegments().get(1));
    }

    private int count(Uri uri, String selection, String... args) {
	// An empty argument list is passed as null rather than as an empty array.
	Cursor c = cr.query(uri, null, selection, args.length == 0 ? null : args, null);
	try {
	    return c.getCount();
	} finally {
	    c.close();
	}
    }

    @Test
    public void schemaCreatesTablesAndUpgradeKeepsRows() {
	MaikuDatabase helper = new MaikuDatabase(RuntimeEnvironment.getApplication());
	SQLiteDatabase db = helper.getWritableDatabase();
	// All four tables must exist. The 4-to-5 upgrade then runs over a table holding a row, which
	// must survive with lastviewtime and sourceUrl queryable.
	Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in "
		+ "('categories','notes','attachs','tags')", null);
	assertEquals(4, c.getCount());
	c.close();
	db.execSQL("insert into notes (title) values ('kept')");
	helper.onUpgrade(db, 4, 5);
	c = db.rawQuery("select title, lastviewtime, sourceUrl from notes", null);
	assertTrue(c.moveToFirst());
	assertEquals("kept", c.getString(0));
	c.close();
    }

    @Test
    public void notesInsertQueryUpdateAndForeverDeleted() {
	long id = insertNote("first", "a");
	insertNote("second", "b");
	Cursor c = cr.query(Notes.buildNoteUri(String.valueOf(id)), new String[] { "title" },
		null, null, null);
	assertTrue(c.moveToFirst());
	assertEquals("first", c.getString(0));
	c.close();
	assertEquals(1, count(Notes.CONTENT_URI, "title = ?", "second"));

	ContentValues v = new ContentValues();
	v.put("rid", "r1");
	assertEquals(1, cr.update(Notes.CONTENT_URI, v, "_id=?", new String[] { "" + id }));
	// Only the note given rid r1 matches. The other has a null rid, and NULL NOT IN a list is
	// never true in SQL.
	assertEquals(1, count(Notes.CONTENT_URI_FOREVER_DELETE, "rid not in ('r2') and uid=?", "7"));
    }

    @Test
    public void uriSegmentsFilterTagAttachsAndCategoryRid() {
	((Inote) RuntimeEnvironment.getApplication()).setUser(new User("7", null));
	// The tag URI is scoped to the current user, so uid 7 is signed in to match the inserted rows.
	// Tag work is found inside work,home but not in play.
	long tagged = insertNote("one", "work,home");
	long other = insertNote("two", "play");
	Cursor c = cr.query(Notes.buildTagUri("work"), new String[] { "_id" }, null, null, null);
	assertTrue(c.moveToFirst());
	assertEquals(1, c.getCount());
	assertEquals(tagged, c.getLong(0));
	c.close();

	for (long noteId : new long[] { tagged, other }) {
	    ContentValues a = new ContentValues();
	    a.put(Attachs.ATTACH_NAME, "f" + noteId);
	    a.put(Attachs.NOTE_ID, noteId);
	    a.put(Attachs.ATTACH_TYPE, 0);
	    Uri uri = cr.insert(Attachs.CONTENT_URI, a);
	    // Insert returns the directory URI with the new id appended.
	    assertEquals(Attachs.CONTENT_URI, ContentUris.removeId(uri));
	}
	// Only the attachment whose note id is in the path comes back.
	c = cr.query(Notes.buildAttachByNoteIDUri("" + tagged), new String[] { "filename" }, null,
		null, null);
	assertTrue(c.moveToFirst());
	assertEquals(1, c.getCount());
	assertEquals("f" + tagged, c.getString(0));
	c.close();

	for (String rid : new String[] { "c1", "c2" }) {
	    ContentValues cat = new ContentValues();
	    cat.put(Categorys.CATEGORY_NAME, "name-" + rid);
	    cat.put("rid", rid);
	    cr.insert(Categorys.CONTENT_URI, cat);
	}
	// The rid URI filters to that one category.
	c = cr.query(Categorys.buildCategoryRidURI("c2"), null, null, null, null);
	assertTrue(c.moveToFirst());
	assertEquals(1, c.getCount());
	assertEquals("name-c2", c.getString(c.getColumnIndex("name")));
	c.close();
    }

    @Test
    public void getTypeForDirectoryAndItem() {
	// Directory and search URIs report the list type, and a single note URI reports the item type.
	assertEquals(Notes.CONTENT_TYPE, cr.getType(Notes.CONTENT_URI));
	assertEquals(Notes.CONTENT_TYPE, cr.getType(Notes.buildSearchUri("x")));
	assertEquals(Notes.CONTENT_ITEM_TYPE, cr.getType(Notes.buildNoteUri("3")));
	assertEquals(Categorys.CONTENT_TYPE, cr.getType(Categorys.CONTENT_URI));
    }
}
