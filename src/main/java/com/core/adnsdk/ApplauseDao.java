/*
 * Stores tracking log records in the applause SQLite table, encrypting each log text with AES
 * before writing and decrypting it when a row is read back. Every query and write goes through the
 * one database handle taken from TrackingDbHelper in the constructor, until close() is called.
 * insert and update build the same column values, and the find methods turn cursor rows into
 * ApplauseTrackingItem objects through readEvent. findFirst and findLimited return rows oldest id
 * first, while findAll and findById set no order.
 */
package com.core.adnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ApplauseDao {
    public static final String TABLE_NAME = "applause";
    public static final String ID_COLUMN = "_id";
    public static final String TEST_MODE_COLUMN = "testMode";
    public static final String LOG_COLUMN = "log";
    public static final String DATETIME_COLUMN = "datetime";

    /**
     * The same two values go to encryptAes on insert and update and to decryptAes in readEvent;
     * changing either makes rows already on disk decrypt with different parameters.
     */
    private static final String ENCRYPTION_IV = "KEY_PLACEHOLDER_";
    private static final String ENCRYPTION_KEY = "IV_PLACEHOLDER_IV_PLACEHOLDER_IV";

    private SQLiteDatabase db;

    /**
     * Column order here fixes the cursor indexes readEvent uses: _id 0, testMode 1, log 2,
     * datetime 3.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE applause ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "testMode INTEGER, "
            + "log TEXT NOT NULL, "
            + "datetime INTEGER NOT NULL)";

    public ApplauseDao(Context context) {
        db = TrackingDbHelper.getDatabase(context);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public ApplauseTrackingItem insert(ApplauseTrackingItem event) {
        ContentValues cv = new ContentValues();
        // testMode is stored as 1 or 0; readEvent treats only 1 as true.
        cv.put(TEST_MODE_COLUMN, event.isTestMode() ? 1 : 0);
        cv.put(LOG_COLUMN, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, event.getLog()));
        cv.put(DATETIME_COLUMN, event.getDatetime());

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
        // written back into the passed item.
        long id = db.insert(TABLE_NAME, null, cv);
        event.setId(id);

        return event;
    }

    public boolean update(ApplauseTrackingItem event) {
        ContentValues cv = new ContentValues();
        cv.put(TEST_MODE_COLUMN, event.isTestMode() ? 1 : 0);
        cv.put(LOG_COLUMN, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, event.getLog()));
        cv.put(DATETIME_COLUMN, event.getDatetime());

        String where = ID_COLUMN + "=" + event.getId();

        // Matches on the item's id alone; returns false when no row has that id, for example an
        // item whose insert left it at -1.
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    public boolean deleteById(long id) {
        String where = ID_COLUMN + "=" + id;
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    public boolean deleteByIds(Integer[] ids) {
        // TextUtils.join writes each id with its toString, so ids {3, 7} give the clause _id IN
        // (3, 7).
        String where = ID_COLUMN + " IN (" + TextUtils.join(", ", ids) + ")";
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    public boolean deleteByIds(List<Long> ids) {
        String where = ID_COLUMN + " IN (" + TextUtils.join(", ", ids) + ")";
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    public ApplauseTrackingItem findFirst() {
        ApplauseTrackingItem event = null;
        Cursor c = null;

        String limit = String.format(Locale.US, "%d", 1);

        try {
            // Ascending _id with limit 1 picks the smallest id; AUTOINCREMENT never reuses ids, so
            // this is the earliest inserted row still stored.
            c = db.query(TABLE_NAME, null, null, null, null, null, ID_COLUMN + " asc", limit);

            if (c.moveToNext()) {
                event = readEvent(c);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return event;
    }

    public ApplauseTrackingItem findById(long id) {
        ApplauseTrackingItem event = null;
        Cursor c = null;

        String where = ID_COLUMN + "=" + id;

        try {
            c = db.query(TABLE_NAME, null, where, null, null, null, null, null);

            // _id is the primary key, so at most one row matches; null is returned when none does.
            if (c.moveToFirst()) {
                event = readEvent(c);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return event;
    }

    public List<ApplauseTrackingItem> findAll() {
        List<ApplauseTrackingItem> events = new ArrayList<>();
        Cursor c = null;

        try {
            c = db.query(TABLE_NAME, null, null, null, null, null, null, null);

            while(c.moveToNext()) {
                events.add(readEvent(c));
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return events;
    }

    public List<ApplauseTrackingItem> findLimited(int limit) {
        List<ApplauseTrackingItem> logs = new ArrayList<>();
        Cursor c = null;

        // For limit 50 this yields "50", returning up to the 50 oldest rows; SQLite treats a
        // negative limit as no limit.
        String sqlLimit = String.format(Locale.US, "%d", limit);

        try {
            c = db.query(TABLE_NAME, null, null, null, null, null, ID_COLUMN + " asc", sqlLimit);

            while(c.moveToNext())
                logs.add(readEvent(c));
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return logs;
    }

    /**
     * Reads by position, which works because every query here passes a null projection and so gets
     * all four columns in table order.
     */
    public ApplauseTrackingItem readEvent(Cursor cursor) {
        ApplauseTrackingItem event = new ApplauseTrackingItem();
        event.setId(cursor.getLong(0));
        event.setTestMode(cursor.getLong(1) == 1);
        event.setLog(CryptoUtils.decryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, cursor.getString(2)));
        event.setDatetime(cursor.getLong(3));

        return event;
    }

    public int count() {
        Cursor c = null;
        int count = 0;

        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

            if (c.moveToNext()) {
                count = c.getInt(0);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;

    }

}
