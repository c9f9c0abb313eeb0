/*
 * Stores tracking records in one SQLite table, encrypting the log and url text with AES through
 * CryptoUtils on every write and decrypting it in readRecord on every read. Rows are keyed by an
 * auto-incremented _id, so the queries sorted by ascending id return records oldest first. The
 * database is obtained once in the constructor and used by every method until close is called.
 * Every query closes its cursor in a finally block, so the cursor is released even when reading a
 * row throws.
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

class AdRecordDao {

    public static final String tableName = "gmobi";

    public static final String columnId = "_id";
    public static final String columnSid = "sid";
    public static final String columnTestMode = "testMode";
    public static final String columnLog = "log";
    public static final String columnUrl = "url";
    public static final String columnDatetime = "datetime";

    /**
     * The column order here fixes the cursor indexes used by readRecord, 0 for _id through 5 for
     * datetime. Queries pass a null projection and so get every column in table order, which means
     * adding or reordering columns requires changing those indexes.
     */
    public static final String createTableSql = "CREATE TABLE " + tableName +
            " (" + columnId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            columnSid + " TEXT NOT NULL, " +
            columnTestMode + " INTEGER, " +
            columnLog + " TEXT NOT NULL, " +
            columnUrl + " TEXT NOT NULL, " +
            columnDatetime + " INTEGER NOT NULL)";

    /**
     * Every encryption and decryption in this class uses this IV and key, so stored rows can be
     * read back only while both stay unchanged.
     */
    private static final String aesIv = "IV_PLACEHOLDER16";
    private static final String aesKey = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";

    private SQLiteDatabase database;

    public AdRecordDao(Context context) {
        this.database = TrackingDbHelper.getDatabase(context);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }

    /**
     * Writes testMode as 1 or 0 and the log and url encrypted. The id comes from
     * SQLiteDatabase.insert, which returns -1 when the row could not be inserted, so callers can
     * check item.getId() afterwards.
     */
    public TrackingItem insert(TrackingItem item) {
        ContentValues values = new ContentValues();
        values.put(columnSid, item.getSid());
        values.put(columnTestMode, item.isTestMode() ? 1 : 0);
        values.put(columnLog, CryptoUtils.encryptAes(aesIv, aesKey, item.getLog()));
        values.put(columnUrl, CryptoUtils.encryptAes(aesIv, aesKey, item.getUrl()));
        values.put(columnDatetime, item.getDatetime());

        long insertId = database.insert(tableName, null, values);
        item.setId(insertId);
        return item;
    }

    /**
     * Overwrites every column of the row whose _id equals item.getId(). It returns false when no
     * row has that id, for example for an item whose insert gave -1.
     */
    public boolean update(TrackingItem item) {
        ContentValues values = new ContentValues();
        values.put(columnSid, item.getSid());
        values.put(columnTestMode, item.isTestMode() ? 1 : 0);
        values.put(columnLog, CryptoUtils.encryptAes(aesIv, aesKey, item.getLog()));
        values.put(columnUrl, CryptoUtils.encryptAes(aesIv, aesKey, item.getUrl()));
        values.put(columnDatetime, item.getDatetime());

        String where = columnId + "=" + item.getId();
        int rowCount = database.update(tableName, values, where, null);

        return rowCount > 0;
    }

    public boolean deleteById(long id) {
        String where = columnId + "=" + id;
        int rowCount = database.delete(tableName, where, null);
        return rowCount > 0;
    }

    /**
     * Joins all ids into a single IN clause, so {3, 7, 9} gives "_id IN (3, 7, 9)". The result is
     * true if at least one row was removed, even when some ids were not present.
     */
    public boolean deleteByIds(Integer[] ids) {
        String where = columnId + " IN (" + TextUtils.join(", ", ids) + ")";
        int rowCount = database.delete(tableName, where, null);
        return rowCount > 0;
    }

    /**
     * Same as the array overload, but takes the ids as a list of longs.
     */
    public boolean deleteByIds(List<Long> ids) {
        String where = columnId + " IN (" + TextUtils.join(", ", ids) + ")";
        int rowCount = database.delete(tableName, where, null);
        return rowCount > 0;
    }

    /**
     * Returns the row with the smallest _id, which is the oldest record, or null when the table is
     * empty.
     */
    public TrackingItem getFirst() {
        TrackingItem item = null;
        Cursor cursor = null;
        String orderBy = columnId + " asc";
        String limit = String.format(Locale.US, "%d", 1);

        try {
            cursor = database.query(tableName, null, null, null, null, null, orderBy, limit);
            // On a fresh cursor, moveToNext moves to the first row and returns false if there is
            // none.
            if (cursor.moveToNext()) {
                item = readRecord(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Returns null when no row has this id.
     */
    public TrackingItem getById(long id) {
        TrackingItem item = null;
        Cursor cursor = null;
        String where = columnId + "=" + id;

        try {
            cursor = database.query(tableName, null, where, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                item = readRecord(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Has no ORDER BY, so rows come in whatever order SQLite returns them. The list is empty,
     * never null, when the table is empty.
     */
    public List<TrackingItem> getAll() {
        List<TrackingItem> items = new ArrayList<TrackingItem>();
        Cursor cursor = null;

        try {
            cursor = database.query(tableName, null, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                TrackingItem item = readRecord(cursor);
                items.add(item);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns up to count of the oldest rows in ascending id order. A count of 0 gives an empty
     * list, and a negative count such as -1 means no limit in SQLite, so it returns every row.
     */
    public List<TrackingItem> getLimited(int count) {
        List<TrackingItem> items = new ArrayList<TrackingItem>();
        Cursor cursor = null;
        String orderBy = columnId + " asc";
        String limit = String.format(Locale.US, "%d", count);

        try {
            cursor = database.query(tableName, null, null, null, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                TrackingItem item = readRecord(cursor);
                items.add(item);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * The cursor must already be positioned on a row that has all six columns in table order.
     * testMode is true only for a stored 1. If decryption fails, log or url becomes an empty
     * string instead of throwing.
     */
    public TrackingItem readRecord(Cursor cursor) {
        TrackingItem item = new TrackingItem();
        item.setId(cursor.getLong(0));
        item.setSid(cursor.getString(1));
        item.setTestMode(cursor.getLong(2) == 1);
        item.setLog(CryptoUtils.decryptAes(aesIv, aesKey, cursor.getString(3)));
        item.setUrl(CryptoUtils.decryptAes(aesIv, aesKey, cursor.getString(4)));
        item.setDatetime(cursor.getLong(5));
        return item;
    }

    /**
     * COUNT(*) always yields one row, so the fallback of 0 applies only if the cursor unexpectedly
     * has no row.
     */
    public int count() {
        int result = 0;
        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(*) FROM " + tableName;
            cursor = database.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
