/*
 * Opens one shared writable SQLite database for tracking logs and creates its three tables on
 * first use. Any version upgrade drops and recreates the tables, discarding stored rows.
 * getDatabase reuses the open handle and opens a new one under a class lock, with a second check,
 * only when none is open. If opening throws, the file is deleted and opened once more. A downgrade
 * also takes that path, because the default onDowngrade throws.
 */
package com.core.adnsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TrackingDbHelper extends SQLiteOpenHelper {
    private static final String TAG   = "TrackingDBHelper";

    public TrackingDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            synchronized (TrackingDbHelper.class) {
                if (database == null || !database.isOpen()) {
                    try {
                        SQLiteOpenHelper trackingOpenHelper = new TrackingDbHelper(context, DB_NAME, null, DB_VERSION);
                        // Only the database handle is kept, not the helper that opened it.
                        database = trackingOpenHelper.getWritableDatabase();
                    } catch (Exception ex) {
                        // the database file is unusable: delete it and create it again
                        deleteDatabaseFile(context);

                        // This retry sits outside the try, so a second failure propagates to the
                        // caller.
                        SQLiteOpenHelper trackingOpenHelper = new TrackingDbHelper(context, DB_NAME, null, DB_VERSION);
                        database = trackingOpenHelper.getWritableDatabase();
                    }
                }
            }
        }

        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The first table stores a sid, a log and a URL per row; all three tables stamp rows with
        // a test-mode flag and an integer datetime.
        final String ddl1 =
                "CREATE TABLE gmobi (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "sid TEXT NOT NULL, " +
                        "testMode INTEGER, " +
                        "log TEXT NOT NULL, " +
                        "url TEXT NOT NULL, " +
                        "datetime INTEGER NOT NULL" +
                        ")";

        final String ddl2 =
                "CREATE TABLE applause (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "testMode INTEGER, " +
                        "log TEXT NOT NULL, " +
                        "datetime INTEGER NOT NULL" +
                        ")";

        // This table records a party, a type and a URL per row.
        final String ddl3 =
                "CREATE TABLE applause_third_arty (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "testMode INTEGER, " +
                        "party TEXT NOT NULL, " +
                        "type TEXT NOT NULL, " +
                        "url TEXT NOT NULL, " +
                        "datetime INTEGER NOT NULL" +
                        ")";

        db.execSQL(ddl1);
        db.execSQL(ddl2);
        db.execSQL(ddl3);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all three tables, losing their rows, then recreates them through onCreate.
        db.execSQL("DROP TABLE IF EXISTS gmobi");
        db.execSQL("DROP TABLE IF EXISTS applause");
        db.execSQL("DROP TABLE IF EXISTS applause_third_arty");
        onCreate(db);
    }

    private static void deleteDatabaseFile(Context context) {
        context.deleteDatabase(DB_NAME);
    }

    private static final String DB_NAME     = "tracking.db";
    /**
     * Changing this number triggers onUpgrade the next time the file is opened.
     */
    private static final int DB_VERSION     = 8;

    /**
     * volatile so that threads skipping the lock see a fully assigned handle.
     */
    private static volatile SQLiteDatabase database = null;
}
