/*
 * Records finished calls in a SQLite database and builds per-day totals from them. aggregateData
 * is the write path: it stores one CALL_STATISTICS row, rebuilds today's
 * DAILY_ACCUMULATIVE_STATISTICS row by summing today's calls, and then prunes old rows from both
 * tables. getLastWeekStatistics is the read path: it sums the daily rows from the past week into
 * four values and returns them as whole minutes. The two paths share only the tables, so daily
 * rows exist only for days on which aggregateData ran.
 */
package com.ralnonex.lib.Service.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnonex.lib.Service.Statistics.CallStatistics;
import com.ralnonex.lib.utils.Log;

import java.util.Calendar;

/**
 * A set of methods for statistics data manipulation.
 */
public class StatisticsDBInterface {
	/**
	 * Log tag used by every message in this class.
	 */
	public static final String TAG = StatisticsDBInterface.class.getSimpleName();


	/**
	 * @return red_absorbed, earpiece, headsetTime, speakerTime
	 */
	public static int[] getLastWeekStatistics(SQLiteDatabase db) {
		// The query returns its four sums in a fixed column order, and the reads below depend on
		// that order.
		String query = getLastWeekStatisticsQuertyString();
		// An aggregate SELECT with no GROUP BY always yields exactly one row, even when no daily
		// rows match.
		Cursor result = db.rawQuery(query, null);
		// Stays all zeros if the cursor has no row.
		int data[] = new int[4];
		if (result.moveToFirst()) {
			int i = 0;
			// Columns are read by position, not by alias, so index i must match the SELECT order
			// in getLastWeekStatisticsQuertyString.
			data[i] = secsToMinutes(result.getInt(i));//red_absorbed
			Log.d(TAG, "red_absorbed: " + data[i]);
			i++;
			data[i] = secsToMinutes(result.getInt(i));//earpiece
			Log.d(TAG, "earpiece: " + data[i]);
			i++;
			data[i] = secsToMinutes(result.getInt(i));//headsetTime
			Log.d(TAG, "headsetTime: " + data[i]);
			i++;
			data[i] = secsToMinutes(result.getInt(i));//speakerTime
			Log.d(TAG, "speakerTime: " + data[i]);
		}
		result.close();
		return data;
	}

	/**
	 * Converts seconds to minutes, rounding up any partial minute.
	 */
	public static int secsToMinutes(int secs){
		// Integer ceiling division: 0 gives 0, 60 gives 119/60 = 1, and 61 gives 120/60 = 2.
		return (secs + 60 - 1) / 60;
	}

	/**
	 * Put statistics of recently completed call into DB and aggregates this stat into daily group.
	 * Old data are permanently deleted.
	 * @param callStatistics
     */
	public static void aggregateData(Context context, CallStatistics callStatistics){
		// A start time of 0 marks a call that rang but never started, so nothing is stored,
		// aggregated or pruned.
		if(callStatistics.getCallStartTime().longValue() == 0L){
			Log.d(TAG, "only ringing, skipped");
			return;
		}
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The order matters: the new call row must exist before the day is re-summed, or today's
		// totals would miss it; pruning runs last.
		try {
			insertStatistics(callStatistics, db);
			aggregateDailyStatistics(db);
			deleteObsoleteData(db);
		} catch (Exception e) {
			// Failures are only logged, and only when they carry a message; the database is closed
			// either way.
			if(e.getLocalizedMessage() != null){
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		db.close();
	}

	/**
	 * Recomputes today's daily row from scratch instead of adding to it, so running it repeatedly
	 * never double-counts.
	 */
	private static void aggregateDailyStatistics(SQLiteDatabase db){
		// Removing the current day's row first keeps a single daily row per day after the insert
		// below.
		DailyAccumulativeDBInterfae.deleteCurrentDay(db);

		// The same value serves as the DATE key of the new daily row and as the lower bound of the
		// call query.
		long startTimeOfDay = DailyAccumulativeDBInterfae.getDayStart();
		Log.d(TAG, "start aggregate daily data since: " + startTimeOfDay);

		// The filter is strictly greater than the day start, so a call whose start time equals the
		// bound exactly is not counted.
		Cursor result = db.rawQuery(getAggregateQueryString(startTimeOfDay), null);

		if (result.moveToFirst()) {
			// The column names looked up here are the aliases defined in getAggregateQueryString;
			// renaming one side only makes getColumnIndex fail to find the column.
			int redPeriod = result.getInt(result.getColumnIndex("redPeriod"));
			int yellowPeriod = result.getInt(result.getColumnIndex("yellowPeriod"));
			int greenPeriod = result.getInt(result.getColumnIndex("greenPeriod"));

			int absorbedRedPeriod = result.getInt(result.getColumnIndex("absorbedRedPeriod"));
			int absorbedYellowPeriod = result.getInt(result.getColumnIndex("absorbedYellowPeriod"));
			int absorbedGreenPeriod = result.getInt(result.getColumnIndex("absorbedGreenPeriod"));

			int absorbedRedEarpicePeriod = result.getInt(result.getColumnIndex("absorbedRedEarpicePeriod"));
			int absorbedRedHeadsetPeriod = result.getInt(result.getColumnIndex("absorbedRedHeadsetPeriod"));
			int absorbedRedSpeakerPeriod = result.getInt(result.getColumnIndex("absorbedRedSpeakerPeriod"));
			int absorbedRedBluetoothPeriod = result.getInt(result.getColumnIndex("absorbedRedBluetoothPeriod"));

			int callDuration = result.getInt(result.getColumnIndex("callDuration"));
			int totalAbsorbedTri = result.getInt(result.getColumnIndex("totalAbsorbedTri"));
			int totalNotAbsorbedTri = result.getInt(result.getColumnIndex("totalNotAbsorbedTri"));

			int earpiecePeriod = result.getInt(result.getColumnIndex("earpiecePeriod"));
			int headsetPeriod = result.getInt(result.getColumnIndex("headsetPeriod"));
			int speakerPeriod = result.getInt(result.getColumnIndex("speakerPeriod"));
			int bluetoothPeriod = result.getInt(result.getColumnIndex("bluetoothPeriod"));

			int feedbacksNumber = result.getInt(result.getColumnIndex("feedbacksNumber"));
			int suggestionsNumber = result.getInt(result.getColumnIndex("suggestionsNumber"));
			int suggestionsLaunched = result.getInt(result.getColumnIndex("suggestionsLaunched"));
			int precallAlertNumber = result.getInt(result.getColumnIndex("precallAlertNumber"));

			ContentValues insertAccumulatedDay = getInsertAccumulatedDay(startTimeOfDay, redPeriod, yellowPeriod, greenPeriod,
					absorbedRedPeriod, absorbedYellowPeriod, absorbedGreenPeriod,
					absorbedRedEarpicePeriod, absorbedRedHeadsetPeriod, absorbedRedSpeakerPeriod, absorbedRedBluetoothPeriod,
					callDuration, totalAbsorbedTri, totalNotAbsorbedTri,
					earpiecePeriod, headsetPeriod, speakerPeriod, bluetoothPeriod,
					feedbacksNumber, suggestionsNumber, suggestionsLaunched, precallAlertNumber);
			// Each summed value goes into the daily column of the same name. Per-call fields that
			// are not summed, such as GREY_PERIOD, have no daily column.
			db.insert("DAILY_ACCUMULATIVE_STATISTICS", null, insertAccumulatedDay);
			Log.d(TAG, " aggregated data inserted");
		} else {
			// Because the SUM query always returns a row, this branch is reached only if the
			// cursor has no row at all.
			Log.e(TAG, "no data from db");
		}
		result.close();
	}

	/**
	 * Removes the statistics data which are beyond the admissible scope.
	 * @param db
	 */
	public static void deleteObsoleteData(SQLiteDatabase db){
		Log.d(TAG, "delete old data");
		DailyAccumulativeDBInterfae.deleteOldData(db);
		deleteOldStatistics(db);
	}

	/**
	 * Maps each aggregated value to its DAILY_ACCUMULATIVE_STATISTICS column; the keys must match
	 * that table's column names.
	 */
	private static ContentValues getInsertAccumulatedDay(final long dayStart,
	                                                     final int redPeriod, final int yellowPeriod, final int greenPeriod,
	                                                     final int absorbedRedPeriod, final int absorbedYellowPeriod, final int absorbedGreenPeriod,
	                                                     final int absorbedRedEarpicePeriod, final int absorbedRedHeadsetPeriod, final int absorbedRedSpeakerPeriod, final int absorbedRedBluetoothPeriod,
	                                                     final int callDuration, final int totalAbsorbedTri, final int totalNotAbsorbedTri,
	                                                     final int earpiecePeriod, final int headsetPeriod, final int speakerPeriod, final int bluetoothPeriod,
	                                                     final int feedbacksNumber, final int suggestionsNumber, final int suggestionsLaunched, final int precallAlertNumber){

		ContentValues contentValues = new ContentValues();
		contentValues.put("DATE", dayStart);
		contentValues.put("RED_PERIOD", redPeriod);
		contentValues.put("YELLOW_PERIOD", yellowPeriod);
		contentValues.put("GREEN_PERIOD", greenPeriod);

		contentValues.put("ABSORBED_RED_PERIOD", absorbedRedPeriod);
		contentValues.put("ABSORBED_YELLOW_PERIOD", absorbedYellowPeriod);
		contentValues.put("ABSORBED_GREEN_PERIOD", absorbedGreenPeriod);

		contentValues.put("CALL_DURATION", callDuration);
		contentValues.put("ABSORBED_RED_EARPICE_PERIOD", absorbedRedEarpicePeriod);
		contentValues.put("ABSORBED_RED_HEADSET_PERIOD", absorbedRedHeadsetPeriod);
		contentValues.put("ABSORBED_RED_SPEAKER_PERIOD", absorbedRedSpeakerPeriod);
		contentValues.put("ABSORBED_RED_BLUETOOTH_PERIOD", absorbedRedBluetoothPeriod);

		contentValues.put("TOTAL_ABSORBED_TRI", totalAbsorbedTri);
		contentValues.put("TOTAL_NOT_ABSORBED_TRI", totalNotAbsorbedTri);

		contentValues.put("EARPIECE_PERIOD", earpiecePeriod);
		contentValues.put("HEADSET_PERIOD", headsetPeriod);
		contentValues.put("SPEAKER_PERIOD", speakerPeriod);
		contentValues.put("BLUETOOTH_PERIOD", bluetoothPeriod);

		contentValues.put("FEEDBACKS_NUMBER", feedbacksNumber);
		contentValues.put("SUGGESTIONS_NUMBER", suggestionsNumber);
		contentValues.put("SUGGESTIONS_LAUNCHED", suggestionsLaunched);
		contentValues.put("PRECALL_ALERT_NUMBER", precallAlertNumber);

		return contentValues;
	}

	/**
	 * Writes one row per finished call, built from every field that getInsertStatisticsQueryString
	 * copies.
	 */
	private static void insertStatistics(CallStatistics callStatistics, SQLiteDatabase db){
		ContentValues contentValues = getInsertStatisticsQueryString(callStatistics);
		db.insert("CALL_STATISTICS", "", contentValues);
	}

	/**
	 * Removes the per-call stat data started more than a week before today.
	 * @param db
	 */
	private static void deleteOldStatistics(SQLiteDatabase db){
		// Calendar.getInstance uses the device's default time zone, so midnight here is local
		// midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long dayStart = calendar.getTimeInMillis();
		// 7 * 24 * 3600 * 1000 = 604,800,000 ms, which fits in an int. For example, if today's
		// midnight is T, calls starting before T minus seven days are deleted, and calls from the
		// last seven full days plus today are kept.
		long deletionMark = dayStart - 7 * 24 * 3600 * 1000;//in millis

		// The condition is strictly less than, so a call starting exactly at the deletion mark
		// survives.
		int delTable = db.delete("CALL_STATISTICS", "CALL_START_TIME" + "<" +  deletionMark, null);
		Log.d(TAG, "number of call deleted:" + delTable);
	}

	/**
	 * Copies the per-call fields one for one into CALL_STATISTICS columns, apart from IS_OUTGOING.
	 */
	private static ContentValues getInsertStatisticsQueryString(final CallStatistics callStatistics){
		ContentValues contentValues = new ContentValues();

		contentValues.put("CALL_START_TIME", callStatistics.callStartTime);
		contentValues.put("RING_START_TIME", callStatistics.ringStartTime);
		contentValues.put("CALL_END_TIME", callStatistics.callEndTime);
		// The boolean is stored as 1 for an outgoing call and 0 otherwise.
		contentValues.put("IS_OUTGOING", callStatistics.isOutgoing ? 1 : 0);

		contentValues.put("RING_DURATION", callStatistics.ringDuration);
		contentValues.put("CALL_DURATION", callStatistics.callDuration);
		contentValues.put("RED_PERIOD", callStatistics.redPeriod);
		contentValues.put("YELLOW_PERIOD", callStatistics.yellowPeriod);
		contentValues.put("GREEN_PERIOD", callStatistics.greenPeriod);
		contentValues.put("GREY_PERIOD", callStatistics.greyPeriod);

		contentValues.put("ABSORBED_RED_PERIOD", callStatistics.absorbedRedPeriod);
		contentValues.put("ABSORBED_YELLOW_PERIOD", callStatistics.absorbedYellowPeriod);
		contentValues.put("ABSORBED_GREEN_PERIOD", callStatistics.absorbedGreenPeriod);

		contentValues.put("ABSORBED_RED_EARPICE_PERIOD", callStatistics.absorbedRedEarpicePeriod);
		contentValues.put("ABSORBED_RED_HEADSET_PERIOD", callStatistics.absorbedRedHeadsetPeriod);
		contentValues.put("ABSORBED_RED_SPEAKER_PERIOD", callStatistics.absorbedRedSpeakerPeriod);
		contentValues.put("ABSORBED_RED_BLUETOOTH_PERIOD", callStatistics.absorbedRedBluetoothPeriod);

		contentValues.put("TOTAL_ABSORBED_TRI", callStatistics.totalAbsorbedTri);
		contentValues.put("TOTAL_NOT_ABSORBED_TRI", callStatistics.totalNotAbsorbedTri);

		contentValues.put("EARPIECE_PERIOD", callStatistics.earpiecePeriod);
		contentValues.put("HEADSET_PERIOD", callStatistics.headsetPeriod);
		contentValues.put("SPEAKER_PERIOD", callStatistics.speakerPeriod);
		contentValues.put("BLUETOOTH_PERIOD", callStatistics.bluetoothPeriod);

		contentValues.put("FEEDBACKS_NUMBER", callStatistics.feedbacksNumber);
		contentValues.put("SUGGESTIONS_NUMBER", callStatistics.suggestionsNumber);
		contentValues.put("SUGGESTIONS_LAUNCHED", callStatistics.suggestionsLaunched);
		contentValues.put("PRECALL_ALERT_NUMBER", callStatistics.precallAlertNumber);
		contentValues.put("AFTER_FEEDBACK_TIME", callStatistics.afterFeedbackTime);

		contentValues.put("AUDIO_ROUTE_TYPES", callStatistics.audioRouteTypes);
		return contentValues;
	}

	/**
	 * Sums each per-call column over calls that started after the given bound. Each alias is the
	 * name aggregateDailyStatistics later looks up.
	 */
	private static String getAggregateQueryString(long startTimeOfDay){
		// The bound is concatenated straight into the SQL text as a number.
		String selection = "WHERE " + "CALL_START_TIME" + ">" + startTimeOfDay;
		return "SELECT "
				+ "SUM(RED_PERIOD) as redPeriod, "
				+ "SUM(YELLOW_PERIOD) as yellowPeriod, "
				+ "SUM(GREEN_PERIOD) as greenPeriod, "
				+ "SUM(ABSORBED_RED_PERIOD) as absorbedRedPeriod, "
				+ "SUM(ABSORBED_YELLOW_PERIOD) as absorbedYellowPeriod, "
				+ "SUM(ABSORBED_GREEN_PERIOD) as absorbedGreenPeriod, "
				+ "SUM(ABSORBED_RED_EARPICE_PERIOD) as absorbedRedEarpicePeriod, "
				+ "SUM(ABSORBED_RED_HEADSET_PERIOD) as absorbedRedHeadsetPeriod, "
				+ "SUM(ABSORBED_RED_SPEAKER_PERIOD) as absorbedRedSpeakerPeriod, "
				+ "SUM(ABSORBED_RED_BLUETOOTH_PERIOD) as absorbedRedBluetoothPeriod, "
				+ "SUM(CALL_DURATION) as callDuration, "
				+ "SUM(TOTAL_ABSORBED_TRI) as totalAbsorbedTri, "
				+ "SUM(TOTAL_NOT_ABSORBED_TRI) as totalNotAbsorbedTri, "
				+ "SUM(EARPIECE_PERIOD) as earpiecePeriod, "
				+ "SUM(HEADSET_PERIOD) as headsetPeriod, "
				+ "SUM(SPEAKER_PERIOD) as speakerPeriod, "
				+ "SUM(BLUETOOTH_PERIOD) as bluetoothPeriod, "
				+ "SUM(FEEDBACKS_NUMBER) as feedbacksNumber, "
				+ "SUM(SUGGESTIONS_NUMBER) as suggestionsNumber, "
				+ "SUM(SUGGESTIONS_LAUNCHED) as suggestionsLaunched, "
				+ "SUM(PRECALL_ALERT_NUMBER) as precallAlertNumber "
				+ "FROM " + "CALL_STATISTICS" + " "
				+ selection;
	}

	/**
	 * Builds the read query for getLastWeekStatistics over the daily table. The bound is today's
	 * local midnight minus 604,800,000 ms.
	 */
	private static String getLastWeekStatisticsQuertyString(){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long dayStart = calendar.getTimeInMillis() - 7 * 24 * 3600 * 1000;//week ago
		Log.d(TAG, "dayStart= " + dayStart);
		// A strict comparison, so a daily row whose DATE equals the bound exactly is excluded.
		String selection = "WHERE " + "DATE" + ">" + dayStart;
		// The four SELECT columns must stay in this order, because the caller reads them by index.
		// headsetTime adds headset and Bluetooth time together in each row before summing.
		return "SELECT "
				+ "SUM(ABSORBED_RED_EARPICE_PERIOD) as redAbsorbed, "
				+ "SUM(EARPIECE_PERIOD) as earpieceTime, "
				+ "SUM(HEADSET_PERIOD + BLUETOOTH_PERIOD) as headsetTime, "
				+ "SUM(SPEAKER_PERIOD) as speakerTime "
				+ "FROM " + "DAILY_ACCUMULATIVE_STATISTICS" + " "
				+ selection;
	}
}
