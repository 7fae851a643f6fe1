/*
 * Opens the app's SQLite database through a private SQLiteOpenHelper and hands out readable or
 * writable handles to callers. On first open the helper creates four tables (categories, notes,
 * attachments and tags) plus an index on the note tags column. When an existing database has an
 * older stored version, it runs a fixed set of upgrade statements instead. The table names are
 * public, non-final statics that the create and upgrade code read when they run.
 */
package com.quararex.in.maiku.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper {

    private static final String DATABASE_NAME = "snda_maiku_v2.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for any database stored with a
     * lower version on its next open.
     */
    private static final int DATABASE_VERSION = 5;

    public static String CATEGORY_TABLE = "categories";
    public static String NOTE_TABLE = "notes";
    public static String ATTACH_TABLE = "attachs";
    public static String TAG_TABLE = "tags";

    /**
     * Each DataHelper owns one helper, and both getters go through it, so they share the database
     * it opens.
     */
    private OpenHelper openHelper;

    public DataHelper(Context _context) {
        openHelper = new OpenHelper(_context);
    }

    public SQLiteDatabase getReadOnlyDb() {
        return openHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWriteableDb() {
        return openHelper.getWritableDatabase();
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when no database file exists yet. COLLATE NOCASE on name makes
            // comparisons on category names ignore ASCII case.
            db.execSQL("CREATE TABLE " + CATEGORY_TABLE + " (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "rid varchar(100), " +
                    "uid varchar(100), " +
                    " name varchar(100) COLLATE NOCASE, " +
                    "accessLevel INTEGER, " +
                    "ndefault INTEGER, " +
                    "count INTEGER," +
                    "version varchar(100)," +
                    "isDelete INTEGER DEFAULT 0," +
                    "isFinish INTEGER DEFAULT 0," +
                    "isUpdate INTEGER DEFAULT 0," +
                    "p_id INTEGER)");
            // The checksum column is part of a fresh schema here, and onUpgrade adds the same
            // column to older databases.
            db.execSQL("CREATE TABLE " + NOTE_TABLE + " (" +
                    "_id INTEGER PRIMARY KEY, " +

                    "rid varchar(100), " +
                    "uid varchar(100), " +
                    "title varchar(200), " +
                    "updateTime datetime," +
                    "createTime datetime, " +
                    "content TEXT, " +
                    "tags varchar(100)," +
                    "cate_id INTEGER," +
                    "version varchar(100)," +
                    "isDelete INTEGER DEFAULT 0," +
                    "isFinish INTEGER DEFAULT 0," +
                    "isUpdate INTEGER DEFAULT 0," +
                    "password varchar(100)," +
                    "passwordHint varchar(100)," +
                    "encrypted INTEGER DEFAULT 0," +
                    "checksum varchar(100) NULL)");
            // Indexes the comma-joined tags column so lookups that filter by tags can use it.
            db.execSQL("CREATE INDEX tag_index on " + NOTE_TABLE + "(tags)");
            db.execSQL("CREATE TABLE " + ATTACH_TABLE + " (" +
                    "_id INTEGER PRIMARY KEY, " +

                    "rid varchar(100)," +
                    "uid varchar(100), " +
                    "note_id INTEGER, " +
                    "filename varchar(100)," +
                    "filepath varchar(100)," +
                    "filesize INTEGER," +
                    "filetype INTEGER DEFAULT 0," +
                    "uploadTime datetime," +
                    "version varchar(100)," +
                    "isDelete INTEGER DEFAULT 0," +
                    "isFinish INTEGER DEFAULT 0," +
                    "isUpdate INTEGER DEFAULT 0)");

            // Same DDL as the tags table that onUpgrade creates, so fresh and upgraded databases
            // end up with matching columns.
            db.execSQL("CREATE TABLE " + TAG_TABLE + " (" +
                    "_id INTEGER PRIMARY KEY," +

                    "color varchar(100)," +
                    "name varchar(100)," +
                    "uid varchar(100))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each statement has its own try block, so a failing step is only logged and the later
            // steps still run. None of the steps checks oldVersion, so all three run on every
            // upgrade.
            try {
                db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD checksum varchar(100) NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Plain CREATE TABLE throws when the table already exists; the catch lets the
                // upgrade continue in that case.
                db.execSQL("CREATE TABLE " + TAG_TABLE + " (" +
                        "_id INTEGER PRIMARY KEY," +

                        "color varchar(100)," +
                        "name varchar(100)," +
                        "uid varchar(100))");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE " + CATEGORY_TABLE + " ALTER name varchar(100) COLLATE NOCASE");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
