/*
 * Creates and upgrades the SQLite file snda_maiku.db, which holds the four tables named in Tables,
 * with column names taken from MaikuContract. SQLiteOpenHelper calls onCreate when the file does
 * not exist and onUpgrade when the stored version is lower than DATABASE_VERSION. The categories,
 * notes and attachs tables share the sync columns and a UNIQUE rid with ON CONFLICT REPLACE.
 * Inserting a row whose rid matches an existing one therefore deletes the old row and stores the
 * new one under a new _id. SQLite lets several rows hold a NULL rid, so rows that have no remote
 * id never collide.
 */
package com.quararex.in.maiku.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quararex.in.maiku.provider.MaikuContract.Attachs;
import com.quararex.in.maiku.provider.MaikuContract.Categorys;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.provider.MaikuContract.SyncColumns;
import com.quararex.in.maiku.provider.MaikuContract.Tags;

public class MaikuDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "snda_maiku.db";

    // NOTE: carefully update onUpgrade() when bumping database versions to make
    // sure user data is saved.

    private static final int DATABASE_VERSION = 0x05;

    /**
     * These names differ from the URI paths, for example the categories table versus the categorys
     * path.
     */
    interface Tables {
	String CATEGORY_TABLE = "categories";
	String NOTE_TABLE = "notes";
	String ATTACH_TABLE = "attachs";
	String TAG_TABLE = "tags";
    }

    public MaikuDatabase(Context context) {
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// COLLATE NOCASE on the name makes equality and ordering ignore the case of ASCII letters.
	db.execSQL("CREATE TABLE " + Tables.CATEGORY_TABLE + " ("
		+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ Categorys.CATEGORY_NAME
		+ " varchar(100) COLLATE NOCASE,"
		+ Categorys.CATEGORY_ACCESSLEVEL + " INTEGER,"
		+ Categorys.CATEGORY_NDEFAULT + " INTEGER,"
		+ Categorys.CATEGORY_NOTE_COUNT + " INTEGER,"
		+ Categorys.CATEGORY_PAREND_ID + " INTEGER,"
		+ SyncColumns.REMOTE_ENTITY_ID + " varchar(100),"
		+ SyncColumns.UPDATED + " INTEGER DEFAULT 0,"
		+ SyncColumns.FINISHED + " INTEGER DEFAULT 0,"
		+ SyncColumns.DELETED + " INTEGER DEFAULT 0," + SyncColumns.UID
		+ "  varchar(100)," + SyncColumns.VERSION + "  varchar(100),"
		+ "UNIQUE (" + SyncColumns.REMOTE_ENTITY_ID
		+ ") ON CONFLICT REPLACE)");

	// The notes table has the widest schema. Its cate_id column holds a category _id, and its tags
	// column is a free varchar(100) rather than a link to the tags table.
	db.execSQL("CREATE TABLE " + Tables.NOTE_TABLE + " ("
		+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ Notes.NOTE_TITLE + " varchar(100) COLLATE NOCASE,"
		+ Notes.NOTE_UPDATETIME + " datetime,"
		+ Notes.NOTE_CREATETIME + " datetime,"
		+ Notes.NOTE_LASTVIEWTIME + " datetime,"
		+ Notes.NOTE_CONTENT + " TEXT," + Notes.NOTE_TAGS
		+ " varchar(100)," + Notes.NOTE_CATE_ID + " INTEGER,"
		+ Notes.NOTE_PASSWORD + " varchar(100),"
		+ Notes.NOTE_PASSWORDHINT + " varchar(100),"
		+ Notes.NOTE_SOURCEURL + " varchar(300)," + Notes.NOTE_ENCRYPTED
		+ " INTEGER," + Notes.NOTE_IMPORTANCE + " INTEGER,"
		+ Notes.NOTE_CHECKSUM + " varchar(100)," + SyncColumns.REMOTE_ENTITY_ID
		+ " varchar(100)," + SyncColumns.UPDATED + " INTEGER DEFAULT 0,"
		+ SyncColumns.FINISHED + " INTEGER DEFAULT 0," + SyncColumns.DELETED
		+ " INTEGER DEFAULT 0," + SyncColumns.UID + "  varchar(100),"
		+ SyncColumns.VERSION + "  varchar(100)," + "UNIQUE ("
		+ SyncColumns.REMOTE_ENTITY_ID + ") ON CONFLICT REPLACE)");

	// The note_id column ties an attachment to a note's _id.
	db.execSQL("CREATE TABLE " + Tables.ATTACH_TABLE + " ("
		+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ Attachs.ATTACH_NAME
		+ " varchar(100) COLLATE NOCASE," + Attachs.ATTACH_PATH
		+ " varchar(100)," + Attachs.ATTACH_SIZE
		+ " INTEGER DEFAULT 0," + Attachs.ATTACH_TYPE
		+ " INTEGER DEFAULT 0," + Attachs.ATTACH_UPLOADTIME
		+ " datetime," + Attachs.NOTE_ID + " INTEGER,"
		+ SyncColumns.REMOTE_ENTITY_ID + " varchar(100)," + SyncColumns.UPDATED
		+ " INTEGER DEFAULT 0," + SyncColumns.FINISHED
		+ " INTEGER DEFAULT 0," + SyncColumns.DELETED
		+ " INTEGER DEFAULT 0," + SyncColumns.UID + "  varchar(100),"
		+ SyncColumns.VERSION + "  varchar(100)," + "UNIQUE ("
		+ SyncColumns.REMOTE_ENTITY_ID + ") ON CONFLICT REPLACE)");

	// The tags table has no sync flags, version or UNIQUE constraint, so repeated inserts with the
	// same rid create separate rows.
	db.execSQL("CREATE TABLE " + Tables.TAG_TABLE + " ("
		+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ Tags.TAG_COLOR + " varchar(100)," + Tags.TAG_NAME
		+ " varchar(100)," + SyncColumns.REMOTE_ENTITY_ID + " varchar(100),"
		+ SyncColumns.UID + "  varchar(100))");
    }

    /**
     * oldVersion and newVersion are not consulted, so every upgrade runs all the steps regardless
     * of the starting version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Each step may fail when the column already exists; failures are ignored.
	try {
	    // Adds lastviewtime for databases created without it. When the column already exists the
	    // exception is swallowed and the next step still runs.
	    db.execSQL("ALTER TABLE " + Tables.NOTE_TABLE + " ADD "
		    + Notes.NOTE_LASTVIEWTIME + " datetime");
	} catch (Exception e) {

	}
	try {
	    db.execSQL("ALTER TABLE " + Tables.NOTE_TABLE + " ADD "
		    + Notes.NOTE_SOURCEURL + " varchar(300)");
	} catch (Exception e) {

	}
	
	// These three statements share one try block, so an exception from any of them skips the ones
	// after it in the block.
	try {
	    db.execSQL("ALTER TABLE " + Tables.NOTE_TABLE
		    + " CHANGE " + Notes.NOTE_TITLE + " varchar(100) COLLATE NOCASE");
	    db.execSQL("ALTER TABLE " + Tables.CATEGORY_TABLE
		    + " CHANGE " + Categorys.CATEGORY_NAME + " varchar(100) COLLATE NOCASE");
	    db.execSQL("ALTER TABLE " + Tables.ATTACH_TABLE
		    + " CHANGE " + Attachs.ATTACH_NAME + " varchar(100) COLLATE NOCASE");
	} catch (Exception e) {

	}
    }

}
