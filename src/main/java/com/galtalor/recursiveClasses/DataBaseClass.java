/*
 * Keeps a local SQLite log in one table of auto-numbered rows, each holding a time and a message
 * as text. The helper creates the table on first open, and InsertLog opens a writable database for
 * each call and closes it again afterwards.
 */
package com.galtalor.recursiveClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local log of the messages shown after a transaction. InsertLog stores one row per message.
 */
public class DataBaseClass extends SQLiteOpenHelper {

    /**
     * These are the name and version of the database file. Raising the version runs onUpgrade,
     * which drops the table and every logged row.
     */
    private static final String DATABASE_NAME = "galtalor_log.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOG = "trx_log";
    private static final String COL_ID = "_id";
    private static final String COL_TIME = "log_time";
    private static final String COL_MESSAGE = "message";

    public DataBaseClass(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, not even the id of a deleted row.
        db.execSQL("CREATE TABLE " + TABLE_LOG + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TIME + " TEXT, "
                + COL_MESSAGE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        onCreate(db);
    }

    // Stores one log row; true when the row was written
    public boolean InsertLog(String time, String message) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_TIME, time);
            values.put(COL_MESSAGE, message);
            // insert returns -1 when the row could not be written, which gives false here, and the
            // finally closes the database on either path.
            return db.insert(TABLE_LOG, null, values) != -1;
        } finally {
            db.close();
        }
    }
}
