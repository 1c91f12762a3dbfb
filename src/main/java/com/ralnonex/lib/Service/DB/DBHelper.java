/*
 * Creates and migrates the app's SQLite database through the Android open-helper callbacks. The
 * platform calls onCreate the first time the database is opened, and calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION. onUpgrade drops some tables and rebuilds others,
 * then reuses onCreate, which depends on IF NOT EXISTS in every CREATE statement. When the stored
 * version equals GREENDAO_SCHEMA_VERSION, restoreFromGreenDao opens a second database file through
 * the inner helper and copies both statistics tables row by row into the database being upgraded.
 */
package com.ralnonex.lib.Service.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnonex.lib.utils.Log;

/**
 * Opens the "ralnonex" database. An upgrade resets the friend table and, coming from the greenDAO
 * schema version, copies the older statistics database into this one.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * Kept only so restoreFromGreenDao can open the second database file.
     */
    private Context context;

    private static final String DATABASE_NAME = "ralnonex";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. For example, a stored
     * version of 5 takes the copy path, while a stored version of 6 only gets the drops and the
     * rebuilds.
     */
    private static final int DATABASE_VERSION = 7;
    private static final int GREENDAO_SCHEMA_VERSION = 5;

    // table names
    public static final String CALL_EVENTS_TABLE_NAME = "events";
    public static final String DAY_AGGREGATED_TABLE_NAME = "day_aggregate";

    /**
     * Executed only by onCreate and never dropped by onUpgrade, so existing location rows survive
     * an upgrade.
     */
    private static final String LOCATION_CREATE = "CREATE TABLE IF NOT EXISTS locations "
            + "(long DOUBLE NOT NULL,"
            + "lat DOUBLE NOT NULL,"
            + "occurrences INTEGER NOT NULL , "
            + "last TIMESTAMP NOT NULL,"
            + "remembered INTEGER NOT NULL"
            + ");";

    /**
     * Run again after the DROP in onUpgrade, so friend rows are lost on every upgrade.
     */
    private static final String FRIEND_CREATE = "CREATE TABLE IF NOT EXISTS "
            + "friendfamily" + " "
            + "("
            + "contact_id" + " TEXT NOT NULL,"
            + "contact_display_name" + " TEXT NOT NULL,"
            + "contact_type" + " INTEGER NOT NULL , "
            + "contact_state" + " INTEGER NOT NULL , "
            + "contact_talk_time" + " INTEGER, "
            + "photo_url" + " TEXT NOT NULL, "
            + "contact_exposure" + " INTEGER"
            + ");";

    /**
     * CALL_START_TIME is the primary key, so a second row with the same start time is rejected on
     * insert. The column names here must match the names read one by one in restoreFromGreenDao.
     */
    private static final String STATISTICS_CREATE = "CREATE TABLE IF NOT EXISTS 'CALL_STATISTICS' ("
            + "'CALL_START_TIME' INTEGER PRIMARY KEY ,"
            + "'RING_START_TIME' INTEGER NOT NULL ,"
            + "'CALL_END_TIME' INTEGER NOT NULL ,"
            + "'IS_OUTGOING' INTEGER NOT NULL ,"
            + "'RING_DURATION' INTEGER NOT NULL ,"
            + "'CALL_DURATION' INTEGER NOT NULL ,"
            + "'RED_PERIOD' INTEGER NOT NULL ,"
            + "'YELLOW_PERIOD' INTEGER NOT NULL ,"
            + "'GREEN_PERIOD' INTEGER NOT NULL ,"
            + "'GREY_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_YELLOW_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_GREEN_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_EARPICE_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_HEADSET_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_SPEAKER_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_BLUETOOTH_PERIOD' INTEGER NOT NULL ,"
            + "'TOTAL_ABSORBED_TRI' REAL NOT NULL ,"
            + "'TOTAL_NOT_ABSORBED_TRI' REAL NOT NULL ,"
            + "'EARPIECE_PERIOD' INTEGER NOT NULL ,"
            + "'HEADSET_PERIOD' INTEGER NOT NULL ,"
            + "'SPEAKER_PERIOD' INTEGER NOT NULL ,"
            + "'BLUETOOTH_PERIOD' INTEGER NOT NULL ,"
            + "'FEEDBACKS_NUMBER' INTEGER NOT NULL ,"
            + "'SUGGESTIONS_NUMBER' INTEGER NOT NULL ,"
            + "'SUGGESTIONS_LAUNCHED' INTEGER NOT NULL ,"
            + "'PRECALL_ALERT_NUMBER' INTEGER NOT NULL ,"
            + "'AFTER_FEEDBACK_TIME' INTEGER NOT NULL ,"
            + "'AUDIO_ROUTE_TYPES' TEXT NOT NULL "
            + ");";

    /**
     * DATE is the primary key. SUGGESTIONS_LAUNCHED is the only column here that may hold null.
     */
    private static final String DAIILY_ACCUMULATE_CREATE = "CREATE TABLE IF NOT EXISTS 'DAILY_ACCUMULATIVE_STATISTICS' ("
            + "'DATE' INTEGER PRIMARY KEY ,"
            + "'RED_PERIOD' INTEGER NOT NULL ,"
            + "'YELLOW_PERIOD' INTEGER NOT NULL ,"
            + "'GREEN_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_YELLOW_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_GREEN_PERIOD' INTEGER NOT NULL ,"
            + "'CALL_DURATION' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_EARPICE_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_HEADSET_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_SPEAKER_PERIOD' INTEGER NOT NULL ,"
            + "'ABSORBED_RED_BLUETOOTH_PERIOD' INTEGER NOT NULL ,"
            + "'TOTAL_ABSORBED_TRI' REAL NOT NULL ,"
            + "'TOTAL_NOT_ABSORBED_TRI' REAL NOT NULL ,"
            + "'EARPIECE_PERIOD' INTEGER NOT NULL ,"
            + "'HEADSET_PERIOD' INTEGER NOT NULL ,"
            + "'SPEAKER_PERIOD' INTEGER NOT NULL ,"
            + "'BLUETOOTH_PERIOD' INTEGER NOT NULL ,"
            + "'FEEDBACKS_NUMBER' INTEGER NOT NULL ,"
            + "'SUGGESTIONS_NUMBER' INTEGER NOT NULL ,"
            + "'SUGGESTIONS_LAUNCHED' INTEGER,"
            + "'PRECALL_ALERT_NUMBER' INTEGER NOT NULL "
            + ");";

    /**
     * The super constructor does not open the file. onCreate and onUpgrade run later, on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this again and tables that already
     * exist are left with their rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(LOCATION_CREATE);
        Log.i(TAG, "friend create: " + FRIEND_CREATE);
        db.execSQL(FRIEND_CREATE);

        db.execSQL(STATISTICS_CREATE);
        db.execSQL(DAIILY_ACCUMULATE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        db.execSQL("DROP TABLE IF EXISTS  " + "friendfamily");
        db.execSQL(FRIEND_CREATE);

        // Neither of these tables is created by onCreate, so both are gone after any upgrade.
        db.execSQL("DROP TABLE IF EXISTS  " + CALL_EVENTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS  " + DAY_AGGREGATED_TABLE_NAME);

        // upgrading from the greenDAO schema: copy its statistics into this database
        if (oldVersion == GREENDAO_SCHEMA_VERSION) {
            // The inserts in restoreFromGreenDao need these tables to exist first. The onCreate
            // call below runs too late for that and, because of IF NOT EXISTS, leaves them as they
            // are.
            db.execSQL(STATISTICS_CREATE);
            db.execSQL(DAIILY_ACCUMULATE_CREATE);
            restoreFromGreenDao(db);
        }

        // On the non-greenDAO path, this creates the location and statistics tables if they are
        // missing. The friend table already exists from the rebuild above, so it is left as is.
        onCreate(db);

    }

    /**
     * The call table is copied with an explicit column list, while the daily table is copied
     * generically, column by column in cursor order. The daily copy sits inside the branch for a
     * non-empty call table, so it runs only when CALL_STATISTICS has at least one row.
     */
    private void restoreFromGreenDao(SQLiteDatabase ralnonexNativeDB) {
        Log.d(TAG, "restoreFromGreenDao()");
        GreenDaoDBHelper greenDaoReference = new GreenDaoDBHelper(context);
        SQLiteDatabase greenDaoDB = greenDaoReference.getReadableDatabase();

        // The inner helper's onCreate is empty, so a missing file opens as an empty database.
        // Creating the tables here lets the SELECTs below return zero rows instead of failing on a
        // missing table.
        greenDaoDB.execSQL(STATISTICS_CREATE);
        greenDaoDB.execSQL(DAIILY_ACCUMULATE_CREATE);

        Cursor c = greenDaoDB.rawQuery("SELECT * FROM CALL_STATISTICS;", null);
        Log.i(TAG, "CALL_STATISTICS rows = " + Integer.toString(c.getCount()));
        String[] columns;

        // The count check keeps the do-while body from reading an empty cursor. moveToFirst
        // followed by moveToNext then visits each row once.
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                ContentValues values = new ContentValues();
                // Columns are looked up by name, so their order in the old table does not matter.
                // The three time columns use getLong, and the other integer columns use getInt.
                values.put("CALL_START_TIME", c.getLong(c.getColumnIndex("CALL_START_TIME")));
                values.put("RING_START_TIME", c.getLong(c.getColumnIndex("RING_START_TIME")));
                values.put("CALL_END_TIME", c.getLong(c.getColumnIndex("CALL_END_TIME")));
                values.put("IS_OUTGOING", c.getInt(c.getColumnIndex("IS_OUTGOING")));
                values.put("RING_DURATION", c.getInt(c.getColumnIndex("RING_DURATION")));
                values.put("CALL_DURATION", c.getInt(c.getColumnIndex("CALL_DURATION")));
                values.put("RED_PERIOD", c.getInt(c.getColumnIndex("RED_PERIOD")));
                values.put("YELLOW_PERIOD", c.getInt(c.getColumnIndex("YELLOW_PERIOD")));
                values.put("GREEN_PERIOD", c.getInt(c.getColumnIndex("GREEN_PERIOD")));
                values.put("GREY_PERIOD", c.getInt(c.getColumnIndex("GREY_PERIOD")));
                values.put("ABSORBED_RED_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_RED_PERIOD")));
                values.put("ABSORBED_YELLOW_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_YELLOW_PERIOD")));
                values.put("ABSORBED_GREEN_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_GREEN_PERIOD")));
                values.put("ABSORBED_RED_EARPICE_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_RED_EARPICE_PERIOD")));
                values.put("ABSORBED_RED_HEADSET_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_RED_HEADSET_PERIOD")));
                values.put("ABSORBED_RED_SPEAKER_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_RED_SPEAKER_PERIOD")));
                values.put("ABSORBED_RED_BLUETOOTH_PERIOD", c.getInt(c.getColumnIndex("ABSORBED_RED_BLUETOOTH_PERIOD")));
                // The two REAL columns are read with getDouble so their fractional part is kept.
                values.put("TOTAL_ABSORBED_TRI", c.getDouble(c.getColumnIndex("TOTAL_ABSORBED_TRI")));
                values.put("TOTAL_NOT_ABSORBED_TRI", c.getDouble(c.getColumnIndex("TOTAL_NOT_ABSORBED_TRI")));
                values.put("EARPIECE_PERIOD", c.getInt(c.getColumnIndex("EARPIECE_PERIOD")));
                values.put("HEADSET_PERIOD", c.getInt(c.getColumnIndex("HEADSET_PERIOD")));
                values.put("SPEAKER_PERIOD", c.getInt(c.getColumnIndex("SPEAKER_PERIOD")));
                values.put("BLUETOOTH_PERIOD", c.getInt(c.getColumnIndex("BLUETOOTH_PERIOD")));
                values.put("FEEDBACKS_NUMBER", c.getInt(c.getColumnIndex("FEEDBACKS_NUMBER")));
                values.put("SUGGESTIONS_NUMBER", c.getInt(c.getColumnIndex("SUGGESTIONS_NUMBER")));
                values.put("SUGGESTIONS_LAUNCHED", c.getInt(c.getColumnIndex("SUGGESTIONS_LAUNCHED")));
                values.put("PRECALL_ALERT_NUMBER", c.getInt(c.getColumnIndex("PRECALL_ALERT_NUMBER")));
                values.put("AFTER_FEEDBACK_TIME", c.getInt(c.getColumnIndex("AFTER_FEEDBACK_TIME")));
                values.put("AUDIO_ROUTE_TYPES", c.getString(c.getColumnIndex("AUDIO_ROUTE_TYPES")));


                // insert returns -1 instead of throwing when a row is rejected, for example on a
                // duplicate CALL_START_TIME. The loop then continues with the next row.
                ralnonexNativeDB.insert("CALL_STATISTICS", null, values);
                Log.i(TAG, "1 row copied");
            } while (c.moveToNext());

            c.close();
            c = greenDaoDB.rawQuery("SELECT * FROM DAILY_ACCUMULATIVE_STATISTICS;", null);
            Log.i(TAG, "DAIILY_ACCUMULATE_CREATE rows = " + Integer.toString(c.getCount()));
            if (c.getCount() > 0) {
                // The names are taken once from the cursor, so columns[i] and column index i refer
                // to the same column in the loop below.
                columns = c.getColumnNames();
                c.moveToFirst();
                do {
                    ContentValues values = new ContentValues();
                    c.getColumnCount();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // DATE is read with getLong so its full 64-bit value is copied. Other
                        // non-float cells go through getInt.
                        if (columns[i].equals("DATE")) {
                            Log.i(TAG, "puting " + columns[i] + ": " + c.getLong(i));
                            values.put(columns[i], c.getLong(i));
                        } else {
                            Log.i(TAG, "puting " + columns[i] + ": " + c.getInt(i));
                            // getType checks the stored type of each cell, so a REAL value such as
                            // 2.5 is copied as a double instead of being read through getInt. The
                            // log line above still prints it with getInt.
                            if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                values.put(columns[i], c.getDouble(i));
                            } else {
                                values.put(columns[i], c.getInt(i));
                            }
                        }
                    }
                    long id = ralnonexNativeDB.insert("DAILY_ACCUMULATIVE_STATISTICS", null, values);
                    Log.i(TAG, "1 row copied, id=" + id);

                } while (c.moveToNext());

            }
            c.close();
            // Reads back the copied rows from the upgraded database and only logs them. Nothing is
            // written here.
            c = ralnonexNativeDB.rawQuery("SELECT * FROM DAILY_ACCUMULATIVE_STATISTICS;", null);
            Log.i(TAG, "DAILY_ACCUMULATIVE_STATISTICS rows = " + Integer.toString(c.getCount()));
            if (c.getCount() > 0) {
                columns = c.getColumnNames();
                c.moveToFirst();
                do {
                    c.getColumnCount();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (columns[i].equals("DATE")) {
                            Log.i(TAG, "puting " + columns[i] + ": " + c.getLong(i));
                        } else {
                            Log.d(TAG, "KEY: " + columns[i] + ": " + c.getInt(i));

                        }
                    }
                } while (c.moveToNext());
            }
            // Called with the upgraded database once both tables have been copied.
            StatisticsDBInterface.getLastWeekStatistics(ralnonexNativeDB);

        }
        // Closes whichever cursor c refers to last: the first query when it was empty, or
        // otherwise the read-back cursor.
        c.close();
        // Only the old database is closed. The upgraded one is still held by SQLiteOpenHelper
        // while onUpgrade runs.
        greenDaoDB.close();
    }


    /**
     * A non-static inner class, used only to open the older statistics file at its fixed version.
     */
    class GreenDaoDBHelper extends SQLiteOpenHelper {

        public GreenDaoDBHelper(Context context) {
            // The version passed here is GREENDAO_SCHEMA_VERSION, and both callbacks are empty, so
            // opening the file never changes its schema.
            super(context, "call-statistics-db", null, GREENDAO_SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
