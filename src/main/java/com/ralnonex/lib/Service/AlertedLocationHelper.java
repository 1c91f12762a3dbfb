/*
 * Keeps a database of visited coordinates, reached through LocationDBInterface, that counts how
 * often each spot is seen and marks some spots as remembered. Callers pass one usedLocations list
 * through recordLocation so each stored spot is counted at most once, then ask
 * locationReachedMininalOccurrences which of those spots has been seen more than three times.
 * setRemembered and isRememberedArea maintain and test the remembered set. Each method opens its
 * own database handle from the given Context and wraps that work in a try that logs failures
 * instead of throwing.
 */
package com.ralnonex.lib.Service;

import android.content.Context;
import android.location.Location;

import com.ralnonex.lib.Service.DB.LocationDBInterface;
import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;

public class AlertedLocationHelper {
    private static final String TAG = "AlertedLocationHelper";

    /**
     * Returns true as soon as any remembered spot lies within 30 metres of the point, measured
     * with Location.distanceTo; a spot 25 m away matches, one exactly 30 m away does not. Only the
     * exact point 0.0/0.0 is rejected, unlike recordLocation, which rejects either coordinate
     * being zero. A null coordinate fails on unboxing inside the try and also ends in false, as
     * does any database error.
     */
    public static boolean isRememberedArea(Context context, Double lon, Double lat){

        Log.i(TAG, "isRememberedArea?");

        Log.i(TAG, "location: lon=" + lon + ", lat=" + lat);

        try {

            LocationDBInterface db = new LocationDBInterface(context);

            if(lon == 0.0 && lat == 0.0) {
                Log.i(TAG, "zero");
                return false;
            }

            ArrayList<LocationDBInterface.RalnonexLocation> rememberd = db.getRemembered();

            Location locationA = new Location("");
            locationA.setLongitude(lon);
            locationA.setLatitude(lat);

            for(LocationDBInterface.RalnonexLocation ralnonexLocation : rememberd){
                Location locationB = new Location("");
                locationB.setLongitude(ralnonexLocation.lon);
                locationB.setLatitude(ralnonexLocation.lat);
                float distance = locationA.distanceTo(locationB);
                Log.i(TAG, "remembered distance = " + distance);
                Log.i(TAG, "remembered occurrences = " + ralnonexLocation.occurrences);
                if (distance < 30f) {
                    Log.i(TAG, "YES!!");
                    Log.i(TAG, "remembered is: lon=" + Double.toString(ralnonexLocation.lon) + ", lat=" + Double.toString(ralnonexLocation.lat));
                    return true;
                }
            }

        } catch (Exception ex){
            Log.e(TAG, "error occured while checking remembered location");
        } catch (Throwable thr){
            Log.e(TAG, "error checking remembered location. " + thr.getLocalizedMessage());
        }

        Log.i(TAG, "NOT REMEMBERD!!");

        return false;
    }

    // Add new location to DB, managed by usedLocations list.
    public static void recordLocation(Context context, ArrayList<LocationDBInterface.RalnonexLocation> usedLocations, Double lon, Double lat){

        Log.i(TAG, "recordLocation");

        // Either coordinate being exactly zero, or a null list, ends the call before the database
        // is opened.
        if (lon == 0.0 || lat == 0.0 || usedLocations == null) {
            Log.i(TAG, "zero");
            return;
        }

        try {

            LocationDBInterface db = new LocationDBInterface(context);

            // Yields a stored record near the point, or null when there is none; the branches
            // below handle both cases.
            LocationDBInterface.RalnonexLocation nearest = db.getNearestRecordedLocationInRadius(lon, lat);

            // Membership uses RalnonexLocation's equals. A stored location is counted at most once
            // per usedLocations list, however often it is reported.
            if (nearest != null && usedLocations.contains(nearest)){
                // old record used, drop
                Log.i(TAG, "nearest and used, nearest is: lon=" + lon + ", lat=" + lat);
            } else {

                if (nearest != null) {
                    // old record not used, add to list
                    Log.i(TAG, "nearest and not used, adding: lon=" + Double.toString(nearest.lon) + ", lat=" + Double.toString(nearest.lat));
                    // The count is raised on this in-memory record so the list reflects the visit,
                    // and the write is given the stored record's coordinates rather than the
                    // reported point.
                    nearest.occurrences += 1;
                    // The list entry is added before the database write, so if the write throws,
                    // the spot stays in usedLocations and later reports near it are dropped.
                    usedLocations.add(nearest);
                    db.addLocation(nearest.lon, nearest.lat);
                } else {
                    // no record found near this location, add a new record
                    LocationDBInterface.RalnonexLocation nearestNew = db.new RalnonexLocation();
                    // A new spot starts with one occurrence and is stored at the reported
                    // coordinates.
                    nearestNew.lon = lon;
                    nearestNew.lat = lat;
                    nearestNew.occurrences = 1;
                    Log.i(TAG, "no nearest, adding: lon=" + Double.toString(nearestNew.lon) + ", lat=" + Double.toString(nearestNew.lat));
                    usedLocations.add(nearestNew);
                    db.addLocation(nearestNew.lon, nearestNew.lat);
                }

            }

        } catch (Throwable thr) {
            Log.e(TAG, "error recording location. " + thr.getLocalizedMessage());
            thr.printStackTrace();
        }

    }

    // return the used location with the most recorded occurrences, if it has more than 3
    public static LocationDBInterface.RalnonexLocation locationReachedMininalOccurrences(Context context, ArrayList<LocationDBInterface.RalnonexLocation> usedLocations){

        Log.i(TAG, "locationReachedMininalOccurrences?");

        LocationDBInterface.RalnonexLocation selectedLocation = null;
        // Starting max at 3 with a strict greater-than test means a spot needs at least 4
        // occurrences, and ties keep the spot met first. Example: used spots with stored counts 2,
        // 5, 7 give 2 skipped, 5 chosen with max 5, then 7 chosen.
        int max = 3;

        try {
            LocationDBInterface db = new LocationDBInterface(context);
            // Occurrence counts come from these database rows, not from the usedLocations entries;
            // matching them relies on RalnonexLocation's equals.
            ArrayList<LocationDBInterface.RalnonexLocation> locations = db.getAll();

            Log.i(TAG, "number locations = " + locations.size());

            for(LocationDBInterface.RalnonexLocation location : usedLocations){
                Log.i(TAG, "location: lon=" + Double.toString(location.lon) + ", lat=" + Double.toString(location.lat));
                if (locations.contains(location)){
                    Log.i(TAG, "locations contains the used location.");
                    int index = locations.indexOf(location);
                    Log.i(TAG, "index = " + Integer.toString(index));
                    if (index == -1) {
                        Log.e(TAG, "not contains this object");
                        continue;
                    }
                    if (locations.get(locations.indexOf(location)).occurrences > max){
                        Log.i(TAG, "found bigger!");
                        max = locations.get(locations.indexOf(location)).occurrences;
                        selectedLocation = locations.get(locations.indexOf(location));
                    }
                } else {
                    Log.i(TAG, "locations NOT contains the used location.");
                }
            }

        } catch (Throwable thr) {
            Log.e(TAG, "locationReachedMininalOccurrences " + thr.getLocalizedMessage());
            thr.printStackTrace();
        }

        // Null when no spot passes the threshold; after an error, whatever was selected before the
        // failure, such as null for a null usedLocations.
        return selectedLocation;
    }

    /**
     * Once the remembered list holds ten or more entries, drops only its entry at index 0 before
     * storing the new spot. The closing isRememberedArea call only logs whether the new spot now
     * falls within 30 metres of a remembered one; nothing is returned.
     */
    public static void setRemembered(Context context, Double lon, Double lat){

        try {

            LocationDBInterface db = new LocationDBInterface(context);
            ArrayList<LocationDBInterface.RalnonexLocation> remembered = db.getRemembered();

            if (remembered.size() >= 10){
                // remove the first remembered record
                Log.d(TAG, "unset remembered: lon=" + Double.toString(remembered.get(0).lon) + " lat=" + Double.toString(remembered.get(0).lat));
                db.unsetRemembered(remembered.get(0).lon, remembered.get(0).lat);
            } else {
                Log.i(TAG, "remembered not full");
            }

            // add the new record to remembered
            Log.i(TAG, "setRemembered()");
            db.rememberLocation(lon, lat);

            if (isRememberedArea(context, lon, lat)){
                Log.d(TAG, "good, stroed as remembered!");
            } else {
                Log.e(TAG, "bad, NOT stroed as remembered!");
            }

        } catch (Throwable thr) {
            Log.e(TAG, "error setRemembered " + thr.getLocalizedMessage());
        }

    }

    /**
     * Passes the coordinates straight to zeroOccurrences; a failure is only logged.
     */
    public static void zeroLocationOccurrences(Context context, Double lon, Double lat){
        Log.i(TAG, "zeroing location. lon=" + lon + ", lat=" + lat);
        try {
            LocationDBInterface db = new LocationDBInterface(context);
            db.zeroOccurrences(lon, lat);
        } catch (Throwable thr) {
            Log.e(TAG, "error zeroLocationOccurrences " + thr.getLocalizedMessage());
        }
    }

    /**
     * Delegates pruning to removeOldOccurrences; a failure is only logged.
     */
    public static void cleanOldRecords(Context context){
        Log.i(TAG, "cleaning old records");
        try {
            LocationDBInterface db = new LocationDBInterface(context);
            db.removeOldOccurrences();
        } catch (Throwable thr) {
            Log.e(TAG, "error cleanOldRecords " + thr.getMessage());
        }
    }

}
