/*
 * Records visited coordinates in an SQLite "locations" table. A new fix is merged into the nearest
 * stored row within 30 meters by raising its count and last-seen time; otherwise it is inserted as
 * a new row with count 1. Rows can be flagged remembered (capped at ten), unflagged or zeroed, and
 * rows that are not remembered and unseen for eight days are purged. Each query method opens its
 * own writable database from DBHelper and closes it in a finally block, so no connection is held
 * between calls. Updates match rows by exact lon/lat equality, so callers must pass coordinates
 * exactly as stored, such as values read from getAll.
 */
package com.ralnonex.lib.Service.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;

public class LocationDBInterface {

	public static final String LOCATIONS_TABLE = "locations";
	public static final String LONG_FIELD = "long";
	public static final String LAT_FIELD = "lat";
	public static final String OCCURRENCES_FIELD = "occurrences";
	public static final String LAST_FIELD = "last";
	public static final String REMEMBERED_FIELD = "remembered";
	public static final int REMEMBERED_LOCATION_MINIMAL_OCCURRENCES = 3;
	/**
	 * Distance in meters; the nearest-location search uses strict less-than, so a fix exactly 30 m
	 * away counts as a new location.
	 */
	public static final int REMEMBERED_RADIUS = 30;
	/**
	 * Checked against the current count of flagged rows before rememberLocation sets another flag.
	 */
	public static final int ALLOWED_REMEMBERED_LOCATIONS_NUMBER = 10;
	/**
	 * Evaluates to 691,200,000 ms in int arithmetic, which stays below Integer.MAX_VALUE only up
	 * to 24 days (2,073,600,000); 25 days would overflow.
	 */
	private final static int VALID_OCCURRENCE_TIME = 1000 * 60 * 60 * 24 * 8;//time after the occurrence validity expires (older than 8 days)

	private static final String TAG = "LocationDBInterface";

	private DBHelper dbHelper = null;

	/**
	 * Holds one row of the table; getAll and getRemembered fill its public fields directly.
	 */
	public class RalnonexLocation implements Comparable<RalnonexLocation> {
		public double lon;
		public double lat;
		public int occurrences;
		public long lastTime;
		public boolean remembered;


		/**
		 * Orders by longitude, then latitude; two locations with equal coordinates compare as 0
		 * whatever their counts, times or flags.
		 */
		@Override
		public int compareTo(RalnonexLocation another) {
			if (this.lon == another.lon && this.lat == another.lat)
				return 0;

			if (this.lon != another.lon)
				return Double.compare(this.lon, another.lon);
			return Double.compare(this.lat, another.lat);
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses the coordinates alone, matching how the SQL updates identify a row.
			return this.lon == ((RalnonexLocation) o).lon &&
					this.lat == ((RalnonexLocation) o).lat;
		}

		@Override
		public String toString() {
			// Uses the platform line separator so each field appears on its own log line.
			final String NEW_LINE = System.getProperty("line.separator");
			String ret = "______Location:" + NEW_LINE;
			ret += " lon: " + Double.toString(lon) + NEW_LINE;
			ret += " lat: " + Double.toString(lat) + NEW_LINE;
			ret += " occurrences: " + Integer.toString(occurrences) + NEW_LINE;
			ret += " lastTime: " + Long.toString(lastTime) + NEW_LINE;
			ret += " remembered: " + Boolean.toString(remembered) + NEW_LINE;
			ret += "}";
			return ret;
		}

	}

	public LocationDBInterface(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void addLocation(double lon, double lat) {
		Log.i(TAG, "addLocation()");

		// This lookup loads every row through getAll, so the cost of each add grows with the table
		// size.
		RalnonexLocation recorded = getNearestRecordedLocationInRadius(lon, lat);

		if (recorded != null) {
			// found similar location
			Log.i(TAG, "there is a close recorded area!");
			Log.i(TAG, "occurreces = " + Integer.toString(recorded.occurrences));
			// Passes the stored coordinates rather than the new fix, so the exact-match WHERE
			// clause finds the row; the row keeps its first recorded position.
			incrementOccurrence(recorded.lon, recorded.lat);
		} else {
			// new location
			Log.i(TAG, "writing location to DB");
			long row;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put(LONG_FIELD, lon);
				values.put(LAT_FIELD, lat);
				values.put(OCCURRENCES_FIELD, 1);
				// Epoch milliseconds; removeOldOccurrences compares this against its cutoff.
				values.put(LAST_FIELD, System.currentTimeMillis());
				// Stored as an integer; readers treat any nonzero value as remembered.
				values.put(REMEMBERED_FIELD, 0);

				// Android's insert reports failure by returning -1 rather than throwing, so the
				// logged id may be -1.
				row = db.insert(LOCATIONS_TABLE, "", values);
				Log.d(TAG, "successfully added location id = " + row);

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Insert exception !! ");
			} finally {
				if (db != null)
					db.close();
			}
		}
	}


	/**
	 * find location in our DB which fits the given one (lon,lat)
	 *
	 * @param lon longitude value
	 * @param lat latitude value
	 * @return closest location in DB in radius of REMEMBERED_RADIUS (meters)
	 * or Null if no such location exists.
	 */
	public RalnonexLocation getNearestRecordedLocationInRadius(double lon, double lat) {
		Log.i(TAG, "check nearest recorded location in radius");

		RalnonexLocation nearestRecored = null;
		// Starting the best distance at the radius means only a row closer than 30 m can ever
		// replace the null result.
		float nearestRecoredDistance = REMEMBERED_RADIUS;

		ArrayList<RalnonexLocation> recors = this.getAll();
		Location location = new Location("");
		location.setLongitude(lon);
		location.setLatitude(lat);

		for (RalnonexLocation t : recors) {
			Location tmp = new Location("");
			tmp.setLongitude(t.lon);
			tmp.setLatitude(t.lat);

			Log.i(TAG, "recorded is: lon = " + Double.toString(t.lon) + ", lat = " + Double.toString(t.lat));

			// distanceTo returns meters between the two points.
			float dist = location.distanceTo(tmp);
			Log.i(TAG, "recorded distance = " + Float.toString(dist));

			// Example: rows at 12 m and 25 m both pass, and the 12 m row wins because it is
			// checked against the shrinking best distance.
			if (dist < REMEMBERED_RADIUS) {// check if we are really in radius
				if (dist < nearestRecoredDistance) {
					//update closest recorded as nearest
					nearestRecoredDistance = dist;
					nearestRecored = t;
				}
			}
		}
		return nearestRecored;
	}

	public void incrementOccurrence(Double lon, Double lat) {
		Log.i(TAG, "incrementOccurrence");
		Log.i(TAG, "recorded is: lon=" + lon + ", lat=" + lat);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String query = "";
		try {
			// The count is incremented inside SQL, so no value is read back first; every row whose
			// coordinates equal the given ones is updated.
			query = "UPDATE " + LOCATIONS_TABLE + " SET " +
					OCCURRENCES_FIELD + "=(occurrences+1), " +
					LAST_FIELD + "=" + System.currentTimeMillis() +
					" WHERE " + LONG_FIELD + "=" + lon +
					" AND " + LAT_FIELD + "=" + lat +
					";";

			db.execSQL(query);
		} catch (Exception e) {
			Log.e(TAG, query);
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * update given location to remembered field
	 */
	public void rememberLocation(Double lon, Double lat) {

		// An already-remembered location is also refused once ten flags exist, since the check
		// does not look at the target row.
		if (getRemembered().size() < ALLOWED_REMEMBERED_LOCATIONS_NUMBER) {
			SQLiteDatabase db = null;
			int counter = 0;
			// Only SQLiteDatabaseLockedException is retried, with no pause between attempts; other
			// exceptions from getWritableDatabase propagate to the caller.
			while (db == null && counter++ <= 5) {// try to get the database up to 6 times.
				try {
					db = dbHelper.getWritableDatabase();
				} catch (SQLiteDatabaseLockedException e) {
					// The counter has already been incremented, so the logged attempt numbers run
					// from 1 to 6.
					Log.e(TAG, "database is locked for the " + counter + "th time");
				}
			}
			if (db == null) {
				Log.i(TAG, "fail to open db");
				return;
			}
			String query = "";
			try {
				query = "UPDATE " + LOCATIONS_TABLE + " SET " +
						REMEMBERED_FIELD + "=1" +
						" WHERE " + LONG_FIELD + "=" + lon +
						" AND " + LAT_FIELD + "=" + lat +
						";";

				db.execSQL(query);
			} catch (Exception e) {
				Log.e(TAG, query);
				e.printStackTrace();
			} finally {
				if (db != null)
					db.close();
			}
		} else {
			Log.i(TAG, "not allowed more remembered.");
		}
	}

	public void removeOldOccurrences() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e1) {
			Log.e(TAG, "error on getting writable db!");
			return;
		}


		// Rows whose last time is below this cutoff are older than the validity window.
		Long oldTime = System.currentTimeMillis();
		oldTime -= VALID_OCCURRENCE_TIME;

		String query = "";
		try {

			// Remembered rows are exempt regardless of age, and a row at exactly the cutoff
			// survives because of the strict comparison.
			query = "DELETE FROM " + LOCATIONS_TABLE +
					" WHERE (" + REMEMBERED_FIELD + "!=1)" +
					" AND (" + LAST_FIELD + "<" + oldTime + ")" +
					";";

			db.execSQL(query);
		} catch (Exception e) {
			Log.e(TAG, query);
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public ArrayList<RalnonexLocation> getAll() {
		Log.i(TAG, "getAll()");
		Cursor c = null;
		ArrayList<RalnonexLocation> results = new ArrayList<RalnonexLocation>();

		SQLiteDatabase db;
		try {
			// A failure to open the database yields an empty list, indistinguishable from an empty
			// table.
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			return results;
		}

		try {
			String query = "SELECT * FROM " + LOCATIONS_TABLE + ";";
			c = db.rawQuery(query, null);
			Log.i(TAG, "num rows = " + Integer.toString(c.getCount()));

			// Checking the count first keeps the do-while from reading a row when the cursor is
			// empty.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					// RalnonexLocation is an inner class, so it can only be created through an
					// instance of this class.
					RalnonexLocation item = new RalnonexLocation();
					item.lon = c.getDouble(c.getColumnIndex(LONG_FIELD));
					item.lat = c.getDouble(c.getColumnIndex(LAT_FIELD));
					item.lastTime = c.getLong(c.getColumnIndex(LAST_FIELD));
					item.occurrences = c.getInt(c.getColumnIndex(OCCURRENCES_FIELD));
					item.remembered = c.getInt(c.getColumnIndex(REMEMBERED_FIELD)) != 0;

					results.add(item);
				} while (c.moveToNext());
			}

		} catch (Exception e) {
			Log.e(TAG, "select error !!");
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();

			if (db != null)
				db.close();
		}
		return results;
	}

	public ArrayList<RalnonexLocation> getRemembered() {
		Log.i(TAG, "getRemembered()");

		ArrayList<RalnonexLocation> results = new ArrayList<RalnonexLocation>();

		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			return results;
		}

		Cursor c = null;
		try {
			// Ascending order puts the least frequent locations first, with ties broken by the
			// oldest last time.
			String query = "SELECT * FROM " + LOCATIONS_TABLE +
					" WHERE " + REMEMBERED_FIELD + "=1" +
					" ORDER BY " +
					OCCURRENCES_FIELD + ", " + LAST_FIELD + ";";
			Log.i(TAG, query);
			// Shares getAll's row mapping; any change to the columns must be made in both loops.
			c = db.rawQuery(query, null);
			Log.i(TAG, "num rows = " + Integer.toString(c.getCount()));

			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					RalnonexLocation item = new RalnonexLocation();
					item.lon = c.getDouble(c.getColumnIndex(LONG_FIELD));
					item.lat = c.getDouble(c.getColumnIndex(LAT_FIELD));
					item.lastTime = c.getLong(c.getColumnIndex(LAST_FIELD));
					item.occurrences = c.getInt(c.getColumnIndex(OCCURRENCES_FIELD));
					item.remembered = c.getInt(c.getColumnIndex(REMEMBERED_FIELD)) != 0;

					results.add(item);
					Log.i(TAG, item.toString());
				} while (c.moveToNext());
			}

		} catch (Exception e) {
			Log.e(TAG, "select error !!");
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return results;
	}

	public boolean exists(Double lon, Double lat) {
		Cursor c = null;
		// Unlike getAll, an exception while opening the database is not caught here and reaches
		// the caller.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String query = "SELECT * FROM " + LOCATIONS_TABLE +
					" WHERE " + LONG_FIELD + "=" + lon +
					" AND " + LAT_FIELD + "=" + lat +
					";";
			Log.i(TAG, query);
			c = db.rawQuery(query, null);

			// Only whether a matching row exists matters; its contents are never read.
			if (c.getCount() > 0) {
				return true;
			}

		} catch (Exception e) {
			Log.e(TAG, "select error !!");
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return false;
	}

	/**
	 * Clears the flag but keeps the row, which then becomes eligible for the age-based purge.
	 */
	public void unsetRemembered(Double lon, Double lat) {
		Log.i(TAG, "removing location: lon=" + lon + ", lat=" + lat);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String query = "UPDATE " + LOCATIONS_TABLE + " SET " +
					REMEMBERED_FIELD + "=0" +
					" WHERE " + LONG_FIELD + "=" + lon +
					" AND " + LAT_FIELD + "=" + lat +
					";";

			Log.i(TAG, query);
			db.execSQL(query);
		} catch (Exception e) {
			// Failures are logged without a stack trace, and the caller is not told about them.
			Log.e(TAG, "delete error!");
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Resets only the count; the last time and remembered flag stay as they were, so a later
	 * matching fix increments from 0.
	 */
	public void zeroOccurrences(Double lon, Double lat) {
		Log.i(TAG, "zeroing location: lon=" + lon + ", lat=" + lat);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String query = "UPDATE " + LOCATIONS_TABLE + " SET " +
					OCCURRENCES_FIELD + "=0" +
					" WHERE " + LONG_FIELD + "=" + lon +
					" AND " + LAT_FIELD + "=" + lat +
					";";

			Log.i(TAG, query);
			db.execSQL(query);
		} catch (Exception e) {
			Log.e(TAG, "delete error!");
		} finally {
			if (db != null)
				db.close();
		}
	}


}
