/*
 * Static helpers that delete rows from the DAILY_ACCUMULATIVE_STATISTICS table by comparing its
 * DATE column with a boundary from getDayStart.
 */
package com.ralnonex.lib.Service.DB;

import android.database.sqlite.SQLiteDatabase;

import com.ralnonex.lib.utils.Log;

import java.util.Calendar;

public class DailyAccumulativeDBInterfae {

    public static final String TAG = DailyAccumulativeDBInterfae.class.getSimpleName();

    public static void deleteCurrentDay(SQLiteDatabase db) {

        //remove the existing current day record
        long dayStart = getDayStart();
        Log.d(TAG, "start aggregate daily data since: " + dayStart);

        // Equality matches only rows stored with exactly this midnight value.
        int deleteCount = db.delete("DAILY_ACCUMULATIVE_STATISTICS", "DATE" + "=" + dayStart, null);
        Log.d(TAG, "number of rows deleted: " + deleteCount);
    }

    public static void deleteOldData(SQLiteDatabase db) {

        // 86400000 ms is one day, so this removes rows dated more than seven days before today's
        // midnight; the int product 604800000 fits without overflow.
        long dayStart = getDayStart() - 86400000 * 7;
        Log.d(TAG, "start aggregate daily data since: " + dayStart);
        int deleteCount = db.delete("DAILY_ACCUMULATIVE_STATISTICS", "DATE" + "<" + dayStart, null);
        Log.d(TAG, "number of rows deleted: " + deleteCount);
    }

    /**
     * Returns today's local midnight in epoch milliseconds, so a 14:35 clock becomes 00:00:00.000
     * of the same date.
     */
    public static long getDayStart() {

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND,0);

        return cal.getTimeInMillis();
    }
}
