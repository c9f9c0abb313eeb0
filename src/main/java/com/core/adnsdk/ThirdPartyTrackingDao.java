/*
 * Stores third-party tracking records in an SQLite table from TrackingDbHelper. party, type and
 * url are AES-encrypted through CryptoUtils on each insert and update, and readCursor decrypts
 * them, so every query returns plaintext items. testMode is stored as 1 or 0 and datetime as a
 * long. Ids are SQLite autoincrement row ids, so ordering by id ascending returns the earliest
 * inserted rows first. close closes the database handle this object holds.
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

class ThirdPartyTrackingDao {

    public static final String TABLE_NAME = "applause_third_arty";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TEST_MODE = "testMode";
    public static final String COLUMN_PARTY = "party";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DATETIME = "datetime";

    /**
     * readCursor reads columns by position 0 to 5 and queries pass a null projection, so this
     * column order must match those indices.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TEST_MODE + " INTEGER, " +
                    COLUMN_PARTY + " TEXT NOT NULL, " +
                    COLUMN_TYPE + " TEXT NOT NULL, " +
                    COLUMN_URL + " TEXT NOT NULL, " +
                    COLUMN_DATETIME + " INTEGER NOT NULL)";

    /**
     * The same pair is used to encrypt and decrypt; changing either one makes rows that are
     * already stored undecryptable.
     */
    private static final String ENCRYPTION_IV = "KEY_PLACEHOLDER_";
    private static final String ENCRYPTION_KEY = "IV_PLACEHOLDER_IV_PLACEHOLDER_00";

    private SQLiteDatabase db;

    public ThirdPartyTrackingDao(Context context) {
        db = TrackingDbHelper.getDatabase(context);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    // Inserts a row and returns the item with its new id
    public ThirdPartyTrackingItem insert(ThirdPartyTrackingItem item) {
        // the values to insert
        ContentValues cv = new ContentValues();

        // fill in each column
        cv.put(COLUMN_TEST_MODE, item.isTestMode() ? 1 : 0);
        // Only the three text columns are encrypted; testMode and datetime are stored as plain
        // integers.
        cv.put(COLUMN_PARTY, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, item.getParty()));
        cv.put(COLUMN_TYPE, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, item.getType()));
        cv.put(COLUMN_URL, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, item.getUrl()));
        cv.put(COLUMN_DATETIME, item.getDatetime());

        // insert, and get back the new row's id
        long id = db.insert(TABLE_NAME, null, cv);
        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the item's
        // id.
        item.setId(id);
        return item;
    }

    /**
     * Rewrites every column of the row with the item's id. It returns true when at least one row
     * changed, so an item that was never inserted (id 0) updates nothing because autoincrement ids
     * start at 1.
     */
    public boolean update(ThirdPartyTrackingItem item) {
        // the values to update
        ContentValues cv = new ContentValues();

        // fill in each column
        cv.put(COLUMN_TEST_MODE, item.isTestMode() ? 1 : 0);
        cv.put(COLUMN_PARTY, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, item.getParty()));
        cv.put(COLUMN_TYPE, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, item.getType()));
        cv.put(COLUMN_URL, CryptoUtils.encryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, item.getUrl()));
        cv.put(COLUMN_DATETIME, item.getDatetime());

        // update the row with this id
        String where = COLUMN_ID + "=" + item.getId();

        // run the update
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    public boolean deleteById(long id) {
        // select by id
        String where = COLUMN_ID + "=" + id;
        // run the delete
        return db.delete(TABLE_NAME, where , null) > 0;
    }

    /**
     * TextUtils.join turns {3, 7, 9} into "3, 7, 9", giving "_id IN (3, 7, 9)". Returns true if
     * any row was deleted.
     */
    public boolean deleteByIds(Integer[] ids) {
        // select by id
        String idList = TextUtils.join(", ", ids);
        String where = COLUMN_ID + " IN (" + idList + ")";

        // run the delete
        return db.delete(TABLE_NAME, where , null) > 0;
    }

    /**
     * Same as deleteByIds, but for a list of longs.
     */
    public boolean deleteByIdList(List<Long> ids) {
        // select by id
        String idList = TextUtils.join(", ", ids);
        String where = COLUMN_ID + " IN (" + idList + ")";

        // run the delete
        return db.delete(TABLE_NAME, where , null) > 0;
    }

    // queries
    public ThirdPartyTrackingItem querySingle() {
        // query parameters
        String orderBy = COLUMN_ID + " asc";
        // With LIMIT 1 and ascending ids, this returns the lowest-id row, or null when the table
        // is empty.
        int limit = 1;
        String limitStr = String.format(Locale.US, "%d", limit);

        Cursor cursor = null;
        ThirdPartyTrackingItem item = null;

        // The finally block closes the cursor even when reading or decrypting a row throws.
        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy, limitStr);

            if (cursor.moveToNext()) {
                item = readCursor(cursor);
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
    public ThirdPartyTrackingItem queryById(long id) {
        ThirdPartyTrackingItem item = null;

        // select by id
        String where = COLUMN_ID + "=" + id;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, where, null, null, null,null, null);
            if (cursor.moveToFirst()) {
                item = readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite returns them. An empty
     * table gives an empty list.
     */
    public List<ThirdPartyTrackingItem> queryAll() {
        List<ThirdPartyTrackingItem> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                items.add(readCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * For example, limit 50 becomes "50" and returns up to the 50 lowest ids in ascending order.
     */
    public List<ThirdPartyTrackingItem> queryLimit(int limit) {
        List<ThirdPartyTrackingItem> items = new ArrayList<>();

        String orderBy = COLUMN_ID + " asc";
        String limitStr = String.format(Locale.US, "%d", limit);
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy, limitStr);

            while (cursor.moveToNext()) {
                items.add(readCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    // Reads the row at the cursor's position into an item
    public ThirdPartyTrackingItem readCursor(Cursor cursor) {
        // an item to hold the row
        ThirdPartyTrackingItem item = new ThirdPartyTrackingItem();

        // copy the columns from the cursor into the item
        item.setId(cursor.getLong(0));
        // Only 1 reads as true, matching the 1/0 written by insert and update.
        item.setTestMode(cursor.getLong(1) == 1);
        item.setParty(CryptoUtils.decryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, cursor.getString(2)));
        item.setType(CryptoUtils.decryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, cursor.getString(3)));
        item.setUrl(CryptoUtils.decryptAes(ENCRYPTION_IV, ENCRYPTION_KEY, cursor.getString(4)));
        item.setDatetime(cursor.getLong(5));

        return item;
    }

    /**
     * Returns 0 if the query yields no row.
     */
    public int count() {
        int result = 0;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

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
