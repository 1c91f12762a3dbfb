/*
 * Sends the app's account and call-quality data to one HTTP server as JSON. The account calls (new
 * user, new device, login, skip, logout, forgot password, tips) each build a request object from
 * device, network and location details, post it, and read a "data" object out of the reply. Call
 * data takes two paths: writeEndcallFile builds an end-call record plus a newline-separated list
 * of in-call snapshots under one generated call id and stores them as a pair in a file cache,
 * while updateEndCall and updateInCall post such payloads to their endpoints. Every request goes
 * through the execute helpers, which create a fresh client per call, can add an Authorization
 * header built from the application's saved token, and return null instead of throwing. Login and
 * logout replies store a token through the application object, and the new-user reply stores one
 * in default shared preferences.
 */
package com.ralnonex.lib.Server;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.bugsense.trace.BugSenseHandler;
import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;
import com.ralnonex.lib.Server.UpdateServerTask.ServerResponse;
import com.ralnonex.lib.Service.Statistics.CallLog;
import com.ralnonex.lib.Service.Statistics.CallStatistics;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.model.CallSnapshot;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFileCache;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Has only static methods and constants and keeps no fields of its own; whatever must outlive a
 * call is written to shared preferences, the application object or the file cache.
 */
public class AppServer {

    private static final String TAG = "AppServer";

    /**
     * Endpoint paths below are appended to RalnonexConfig.SERVER_URL to form each request URL.
     */
    private static final String LOAD_BALANCER_SERVER_END_CALL =
                    "/endcall.php";

    private static final String LOAD_BALANCER_SERVER_LOGIN =
                    "/login.php";

    private static final String LOAD_BALANCER_SERVER_FROGOT_PASSWORD =
                    "/forgotpassword.php";

    private static final String LOAD_BALANCER_SERVER_LOGOUT =
                    "/logout.php";

    private static final String LOAD_BALANCER_SERVER_IN_CALL =
                    "/incall.php";

    private static final String LOAD_BALANCER_SERVER_NEW_DEVICE =
                    "/newdevice.php";

    private static final String LOAD_BALANCER_SERVER_TIPS =
                    "/tips.php";

    private static final String LOAD_BALANCER_SERVER_NEW_USER =
                    "/newuser.php";

    private static final String LOAD_BALANCER_SERVER_SKIP =
                    "/skip.php";

    /**
     * Sent as "format_version" in the new-user, new-device, skip, end-call and snapshot payloads.
     */
    private static final String JSON_FORMAT_VERSION = "2.5";

    /**
     * The only status treated as success; callers give no special handling to any other 2xx code.
     */
    private static final int RESPONSE_STATUS_OK = 200;

    /**
     * Calls shorter than this are sampled at duration / MINIMUM_SNAPSHOT_PER_CALL; since 180000 /
     * 3 = 60000 equals SNAPSHOTS_INTERVAL, the interval meets the default exactly at this bound.
     */
    private static final int MINIMAL_FULL_CALL_TIME = 180000; //3 miuntes in ms.

    /**
     * Calls longer than this are sampled at duration / MAXIMUM_SNAPSHOTS; 900000 / 15 = 60000, so
     * again the interval matches the default at the bound and only grows past it.
     */
    private static final int MAXIMAL_FULL_CALL_TIME = 900000; //15 miuntes in ms.

    /**
     * Spacing used for calls between the two bounds; a 10-minute call (600000 ms) is sampled at 0,
     * 60000, ... 600000, which is 11 sample times.
     */
    private static final int SNAPSHOTS_INTERVAL = 60000; //In milliseconds

    private static final int MINIMUM_SNAPSHOT_PER_CALL = 3;

    private static final int MAXIMUM_SNAPSHOTS = 15;

    /**
     * Registers an account by posting user fields plus device, network, location and referrer
     * details gzipped to the new-user endpoint. On 200 it returns the server's "resval", and when
     * that is "ok" it also stores data.token in default shared preferences. Any other status, a
     * null response (whose getStatusLine call throws and is caught), or a reply missing the
     * expected fields yields "fail".
     */
    public static String updateNewUser(Context context, String userId,
                                       String gender, String userName,
                                       String userEmail, String userPassword,
                                       String userPhotoUrl) {
        Log.i(TAG, "updateNewUser");

        String resval;
        SharedPreferences shPrefs = PreferenceManager
        .getDefaultSharedPreferences(context);
        JSONObject servertData = new JSONObject();
        // Coordinates stay 0 when no network-provider fix is cached, so the server receives lon 0
        // / lat 0 instead of a missing location.
        double lon=0;
        double lat=0;
        LocationManager locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation only reads the cached fix; no location update is requested, so the
        // value may be old or null.
        Location lastKnownLocation = 
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if(lastKnownLocation!=null)
        {
            lon = lastKnownLocation.getLongitude();
            lat = lastKnownLocation.getLatitude();
        }
        try {
            
            ServerUpdaterUtil.putSecondaryEmails(servertData, context);

            servertData.put("user_id", userId);
            servertData.put("name", userName);
            servertData.put("gender", gender);
            servertData.put("email", userEmail);
            servertData.put("password", userPassword);
            servertData.put("photoUrl", userPhotoUrl);
            servertData.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            servertData.put("baseband_version", ServerUpdaterUtil.getBaseband());
            servertData.put("build_number", ServerUpdaterUtil.getOSBuild());
            servertData.put("device_type", "Android");
            servertData.put("format_version", JSON_FORMAT_VERSION);

            servertData.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            servertData.put("kernel_version", System.getProperty("os.version"));

            JSONObject locationSubJason = new JSONObject();
            locationSubJason.put("lon", lon);
            locationSubJason.put("lat", lat);

            servertData.put("location", locationSubJason);

            servertData.put("mcc", ServerUpdaterUtil.getMCC(context));
            servertData.put("mnc", ServerUpdaterUtil.getMNC(context));

            servertData.put("model", ServerUpdaterUtil.getModel());
            servertData.put("os_version", ServerUpdaterUtil.getOSVersion());
            // Client wall-clock time in milliseconds, taken when the payload is built.
            servertData.put("time", System.currentTimeMillis());

            // SharedPreferences.getString throws ClassCastException if the key holds a non-string
            // value; the fallback sends an empty referrer so registration still goes ahead.
            try {
                String referrer = shPrefs.getString(
                    "market_referrer", "");
                servertData.put("referrer", referrer);
            }
            catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                servertData.put("referrer", "");
            }

            Log.i(TAG, "new user: " + userId);

            // Posted with a null application and no Authorization header, since no token exists
            // before registration succeeds.
            HttpResponse resonse =
            executeGZippedPostRequest(servertData,
                                      RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_NEW_USER, null, false);
            
            int responseStatus =
            resonse.getStatusLine().getStatusCode();
            
            if (responseStatus == RESPONSE_STATUS_OK) {
                Log.d(TAG, "Server responses 200 OK for new user");
                String content = getStringResponseData(resonse);
                JSONObject jsonObject =
                (JSONObject) new JSONTokener(content)
                .nextValue();

                // getJSONObject and getString throw JSONException when the field is missing; that
                // lands in the outer catch and the method returns "fail".
                resval = jsonObject.getJSONObject("data").getString("resval");
                Log.d(TAG, "response resval: " + resval);
                
                if(resval.equals("ok"))
                {
                    
                    String token = jsonObject.getJSONObject("data").getString(
                                                                              "token");
                    if (token != null) {
                        // commit writes synchronously, so the token is on disk before this method
                        // returns and can be read by the next request.
                        shPrefs.edit()
                        .putString("token_ralnonex", token)
                        .commit();
                    }
                }
                
                return resval;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "exception updating new user");
        }
        return "fail";
    }

    /**
     * Announces this handset to the new-device endpoint with the same device, location and
     * referrer fields as registration but no user fields. It returns true only on 200, where the
     * body is only logged; another status, a null response or any exception gives false.
     */
    public static boolean newDevice(Context context, RalnonexApplication app) {
        Log.i(TAG, "new device");
        JSONObject servertData = new JSONObject();
        double lon=0;
        double lat=0;
        
        SharedPreferences shPrefs = PreferenceManager
        .getDefaultSharedPreferences(context);

        LocationManager locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = 
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if(lastKnownLocation!=null)
        {
            lon = lastKnownLocation.getLongitude();
            lat = lastKnownLocation.getLatitude();
        }
        
        try {
            servertData.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            servertData.put("baseband_version", ServerUpdaterUtil.getBaseband());
            servertData.put("build_number", ServerUpdaterUtil.getOSBuild());
            servertData.put("device_type", "Android");

            servertData.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            servertData.put("kernel_version", System.getProperty("os.version"));

            JSONObject locationSubJason = new JSONObject();
            locationSubJason.put("lon", lon);
            locationSubJason.put("lat", lat);

            servertData.put("location", locationSubJason);

            servertData.put("mcc", ServerUpdaterUtil.getMCC(context));
            servertData.put("mnc", ServerUpdaterUtil.getMNC(context));

            servertData.put("model", ServerUpdaterUtil.getModel());
            servertData.put("os_version", ServerUpdaterUtil.getOSVersion());
            servertData.put("time", System.currentTimeMillis());
            servertData.put("format_version", JSON_FORMAT_VERSION);

            try {
                String referrer = shPrefs.getString(
                    "market_referrer", "");
                servertData.put("referrer", referrer);
            }
            catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                servertData.put("referrer", "");
            }

                        
            Log.i(TAG, "new device: " + servertData.toString());
            HttpResponse response =
            executeGZippedPostRequest(servertData,
                                      RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_NEW_DEVICE, app, false);
            int responseStatus =
            response.getStatusLine().getStatusCode();
            
            if (responseStatus == RESPONSE_STATUS_OK) {
                Log.i(TAG, "new device server 200");
                String content = getStringResponseData(response);
                Log.i(TAG, "response body: " + content);
                return true;                
            }
            return false;
        }
        catch (Exception e) {
            Log.e(TAG, "new device server response not ok.");
            return false;
        }
    }

    /**
     * Posts the credentials as plain, non-gzipped JSON. On 200 it reads data.resval, saves
     * data.token through the application, maps data.gender and copies the id, password and resval
     * into the application's user fields, returning true. Any other status, a missing field or a
     * null response returns false.
     */
    public static boolean login(Context context, String userId, String password, RalnonexApplication app) {
        Log.i(TAG, "login");

        JSONObject servertData = new JSONObject();
        try {

            servertData.put("user_id", userId);
            servertData.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            servertData.put("password", password);
            servertData.put("mcc", ServerUpdaterUtil.getMCC(context));
            servertData.put("mnc", ServerUpdaterUtil.getMNC(context));
            servertData.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            servertData.put("model", ServerUpdaterUtil.getModel());
            servertData.put("os_version", ServerUpdaterUtil.getOSVersion());

            Log.i(TAG, "login: " + userId);
            final HttpResponse response =
            executePostRequest(servertData.toString(),
                               RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_LOGIN, app, false);

            if (response.getStatusLine().getStatusCode() == RESPONSE_STATUS_OK) {
                Log.d(TAG, "login server 200");
                String content = getStringResponseData(response);
                
                JSONObject jsonObject =
                        (JSONObject) new JSONTokener(content)
                                .nextValue();
                final JSONObject data = jsonObject.getJSONObject("data");
                String val = data
                                .getString("resval");
                Log.d(TAG, "login response resval: " + val);

                // Rejects only when resval is "invalid" and no token came back; a reply with any
                // other resval but no token makes getString("token") throw below, which the catch
                // also turns into false.
                if (val.equals("invalid") && !data.has("token")) {
                    return false;
                }

                // The token is saved before the remaining fields are read, so a later parse
                // failure still leaves the new token stored even though the method returns false.
                app.saveRalnonexToken(data.getString("token"));

                // On success resval carries the user's display name, which is why it is passed to
                // setUserName below.
                Log.i(TAG, "user name is : " + val);
                String gender = data.getString("gender");
                // "he" maps to 1 and "she" to 2; any other value is only logged and leaves the
                // stored gender unchanged.
                if (gender.equals("he"))
                {
                    app.setGender(1);
                } else if (gender.equals("she"))
                {
                    app.setGender(2);
                } else {
                    Log.e(TAG, "unknown gender: " + gender);
                }

                app.setUserName(val);
                app.setUserId(userId);
                app.setUserPassword(password);
                // The login id is also stored as the user's email and subscription email, so the
                // id is expected to be an email address.
                app.setUserEmail(userId);
                app.setSubscribeEmail(userId);
                return true;
            }
            Log.e(TAG, "new device server response is not OK for login");
            // A non-200 reply reaches the hook and then the final return false.
            handleServerErrorResponse(response);

        }
        catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Fetches tips for the device language and returns data.tips from the reply. It returns null
     * on a non-200 status, a null response or a malformed body; exceptions are swallowed without
     * logging.
     */
    public static JSONArray getTips() {
        Log.i(TAG, "get tips");

        // getISO3Language gives the three-letter ISO 639-2 code, for example "eng" for English.
        String language = Locale.getDefault().getISO3Language();
        
        Log.i(TAG, "device language: " + language);
        String url = RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_TIPS;
        // For an English device the query becomes "?language=eng&num=2"; the tip count is always
        // 2.
        url += "?language=" + language + "&num=" + 2;

        Log.i(TAG, "get tips url: " + url);
        try {
            HttpResponse response =
            executeGetRequest(url);
            
            
            if (response.getStatusLine().getStatusCode() == RESPONSE_STATUS_OK) {
                String content = getStringResponseData(response);
                Log.i(TAG, "tips body: " + content);
                
                JSONObject jsonObject =
                        (JSONObject) new JSONTokener(content)
                                .nextValue();
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray tips = data.getJSONArray("tips");
                return tips;
            }
            Log.d(TAG, "getting tips server response not ok");

        }
        catch (Exception e) { }

        return null;
    }

    /**
     * Sends the same device, location and referrer payload as newDevice but to the skip endpoint
     * and with an empty user_id. It returns true only on 200; other statuses fall through to false
     * and exceptions, including a null response, return false.
     */
    public static boolean skip(Context context, RalnonexApplication app) {
        Log.i(TAG, "skip");
        
        JSONObject servertData = new JSONObject();
        double lon=0;
        double lat=0;
        
        SharedPreferences shPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        
        LocationManager locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = 
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if(lastKnownLocation!=null)
        {
            lon = lastKnownLocation.getLongitude();
            lat = lastKnownLocation.getLatitude();
        }

        try {
            servertData.put("user_id", "");
            servertData.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            servertData.put("baseband_version", ServerUpdaterUtil.getBaseband());
            servertData.put("build_number", ServerUpdaterUtil.getOSBuild());
            servertData.put("device_type", "Android");

            servertData.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            servertData.put("kernel_version", System.getProperty("os.version"));

            JSONObject locationSubJason = new JSONObject();
            locationSubJason.put("lon", lon);
            locationSubJason.put("lat", lat);

            servertData.put("location", locationSubJason);

            servertData.put("mcc", ServerUpdaterUtil.getMCC(context));
            servertData.put("mnc", ServerUpdaterUtil.getMNC(context));

            servertData.put("model", ServerUpdaterUtil.getModel());
            servertData.put("os_version", ServerUpdaterUtil.getOSVersion());
            servertData.put("time", System.currentTimeMillis());
            servertData.put("format_version", JSON_FORMAT_VERSION);

            try {
                String referrer = shPrefs.getString(
                        "market_referrer", "");
                servertData.put("referrer", referrer);
            }
            catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                servertData.put("referrer", "");
            }
            
            Log.i(TAG, "skip: " + servertData.toString());
            final HttpResponse response =
                            executeGZippedPostRequest(servertData,
                                                      RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_SKIP, app, false);

            if (response.getStatusLine().getStatusCode() == RESPONSE_STATUS_OK) {
                Log.d(TAG, "skip server 200");

                return true;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "skip server response not ok.");
            return false;
        }
        return false;
    }

    /**
     * Posts the user id and device details with the saved token in the Authorization header. 200
     * gives OK; 403 is handled as an expired token, where the reply's data.token replaces the
     * saved one and the request is retried once. A returned token of "invalid" gives
     * TOKEN_INVALID, and every other outcome gives ERROR.
     */
    public static ServerResponse logout(Context context, RalnonexApplication app) {
        Log.i(TAG, "logout");

        JSONObject servertData = new JSONObject();

        try {
            servertData.put("user_id", app.getUserId_2());

            servertData.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            servertData.put("mcc", ServerUpdaterUtil.getMCC(context));
            servertData.put("mnc", ServerUpdaterUtil.getMNC(context));

            servertData.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            servertData.put("model", ServerUpdaterUtil.getModel());
            servertData.put("os_version", ServerUpdaterUtil.getOSVersion());

            Log.i(TAG, "logout: " + servertData.toString());
            final HttpResponse response =
            executePostRequest(servertData.toString(),
                               RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_LOGOUT, app, true);

            final int resCode = response.getStatusLine().getStatusCode();
            if (resCode == RESPONSE_STATUS_OK) {
                Log.d(TAG, "logout server 200");
                
                return ServerResponse.OK;
            } else if (resCode == 403) {
                final String content = getStringResponseData(response);
                Log.i(TAG, "logout response: 403");

                JSONObject jsonObject =
                        (JSONObject) new JSONTokener(content)
                                .nextValue();
                
                final String token = jsonObject.getJSONObject("data").getString("token");

                if (token == null || token.equals("invalid")) {
                    return ServerResponse.TOKEN_INVALID;
                }
                RalnonexFlurry.logSettingActivityEvent("logout_token_expired");

                // The token must be saved before the retry because executePostRequest reads
                // app.getRalnonexToken() when it builds the Authorization header.
                app.saveRalnonexToken(token);
                final HttpResponse newResponse =
                executePostRequest(servertData,
                                   RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_LOGOUT, app, true);
                // getResponseCode returns 0 for a null response, so a failed retry ends in ERROR
                // rather than an exception.
                int newResponseCode = getResponseCode(newResponse);
                Log.d(TAG, "new response: " + newResponse);
                
                if (newResponseCode == RESPONSE_STATUS_OK) {
                    return ServerResponse.OK;
                }
            }
        }
        catch (Exception e) {
            // Covers a null first response (getStatusLine throws) and a 403 body that does not
            // parse or lacks data.token.
            return ServerResponse.ERROR;
        }
        return ServerResponse.ERROR;
    }

    /**
     * 
     * @param user_id
     * @param app
     * @return the resval value sent by the server, or null if the request failed
     */
    public static String sendForgotPasswordRequest(String user_id, RalnonexApplication app) {
        JSONObject servertData = new JSONObject();

        try {
            servertData.put("user_id", user_id);
            final HttpResponse response =
            executePostRequest(servertData.toString(),
                               RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_FROGOT_PASSWORD, app, false);
            // The null checks let a failed request reach the log line and return null instead of
            // jumping to the catch.
            if (response != null) {
                final StatusLine statusLine = response.getStatusLine();
                if (statusLine != null && statusLine.getStatusCode() == RESPONSE_STATUS_OK) {
                    Log.d(TAG, "forgot password server 200");
                    String content = getStringResponseData(response);
                    JSONObject jsonObject =
                            (JSONObject) new JSONTokener(content)
                                    .nextValue();
                    JSONObject data = jsonObject
                                    .getJSONObject("data");
                    if (data != null) {
                        return data
                                        .getString("resval");
                    }
                }
            }
        }
        catch (Exception e) { }
        Log.i(TAG, "forgot password server response is null");
        return null;

    }

    /**
     * Builds the end-call record for cStat under callUUID, with lon and lat as its location, and
     * posts it through updateEndCall(String).
     */
    public static boolean updateEndCall(CallLog callLog, CallStatistics cStat,
                    String callUUID, Context ctx, Double lon, Double lat, RalnonexApplication app) {

        boolean result = false;

        final JSONObject endCallJSON = buildEndCallJSON(cStat, ctx, callUUID, lon, lat, app);
        result = updateEndCall(endCallJSON.toString());

        return result;
    }

    /**
     * Posts an already serialized end-call record gzipped, without authorization. It returns true
     * only on 200; a null response makes getStatusLine throw inside the try, so the result stays
     * false.
     */
    public static boolean updateEndCall(String endCallData) {
        boolean result = false;
        HttpResponse resonse =
                        executeGZippedPostRequest(endCallData,
                                                  RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_END_CALL, null, false);
        try {
            int responseStatus =
            resonse.getStatusLine().getStatusCode();
            if (responseStatus == RESPONSE_STATUS_OK) {
                result = true;
            }

        }
        catch (Exception e) {
            Log.e(TAG, "server response is not OK");
        }

        return result;
    }

    /**
     * Posts the snapshots of one call to the in-call endpoint. uuid is written as "cid" into every
     * snapshot, and writeEndcallFile uses the same value for the end-call record so the server can
     * match the two.
     */
    public static boolean updateInCall(CallLog callLog, String uuid,
                    Context context) {
        boolean result = false;
        // The in-call snapshots are sent as JSON objects separated by new lines.
        final ArrayList<JSONObject> incallData =
                        getInCallSnapshots(uuid, callLog, context);
        // Joins the snapshots with "\n" between them; three snapshots A, B, C become "A\nB\nC"
        // with no trailing newline, which is why the last one is appended outside the loop.
        StringBuffer incallSnapshotsBuffer = new StringBuffer();
        int size = incallData.size();
        // With no snapshots nothing is sent and false is returned.
        if (size == 0) {
            return result;
        }

        for (int i = 0; i < size - 1; i++) {
            incallSnapshotsBuffer.append(incallData.get(i).toString() + "\n");
        }
        incallSnapshotsBuffer.append(incallData.get(size - 1));
        result = updateInCall(incallSnapshotsBuffer.toString());

        return result;
    }

    /**
     * Posts newline-separated snapshot JSON gzipped, without authorization. It returns true only
     * on 200; a null response, a missing status line or any other code goes to the error hook and
     * returns false.
     */
    public static boolean updateInCall(String incallData) {
        boolean result = false;

        HttpResponse inCallResponse =
                        executeGZippedPostRequest(incallData,
                                                  RalnonexConfig.SERVER_URL + LOAD_BALANCER_SERVER_IN_CALL, null, false);
        if (inCallResponse != null) {
            final StatusLine inCallStatusLine = inCallResponse.getStatusLine();
            if (inCallStatusLine != null) {
                switch (inCallStatusLine.getStatusCode()) {
                    case RESPONSE_STATUS_OK:
                        Log.d(TAG, "Server responses 200 OK - in call");
                        result = true;
                        return result;
                    default:
                        Log.e(TAG, "server response code - in call"
                                   + inCallStatusLine.getStatusCode());
                        break;
                }
            }

        }
        Log.i(TAG, "server response is not OK - in call");
        // Receives the response as is, which can be null here.
        handleServerErrorResponse(inCallResponse);
        return result;
    }

    /**
     * Serializes the object with toString and delegates to the string overload.
     */
    public static HttpResponse executePostRequest(JSONObject data, String url, RalnonexApplication app, boolean autherize) {
        return executePostRequest(data.toString(), url, app, autherize);
    }

    /**
     * Sends data as UTF-8 bytes with JSON headers on a new DefaultHttpClient each call; nothing is
     * pooled or shut down here. With autherize true, app must be non-null, otherwise the
     * NullPointerException is caught like any other failure. Every exception is logged and turned
     * into a null return, so callers must check for null.
     */
    public static HttpResponse executePostRequest(String data, String url, RalnonexApplication app, boolean autherize) {
        HttpResponse httpResponse = null;
        DefaultHttpClient httpclient =
                        new DefaultHttpClient();
        HttpPost httpost =
                        new HttpPost(url);
        try {
            httpost.setEntity(new ByteArrayEntity(data.toString()
                            .getBytes("UTF8")));
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type",
                              "application/json;charset=UTF-8");
            httpost.setHeader("Accept-Charset", "utf-8");
            
            // The header value is the literal prefix followed by the raw token, for example a
            // token of abc gives "Basic token:abc".
            if (autherize) httpost.setHeader("Authorization", "Basic token:" + app.getRalnonexToken());
            
            httpResponse =
            httpclient.execute(httpost);
            
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        return httpResponse;
    }

    /**
     * Serializes the object with toString and delegates to the string overload.
     */
    public static HttpResponse executeGZippedPostRequest(JSONObject data, String url, RalnonexApplication app, boolean authorize) {
        return executeGZippedPostRequest(data.toString(), url, app, authorize);
    }

    /**
     * Same as executePostRequest except that the body is wrapped in a JSONEntity created with its
     * gzip flag set and the request declares Content-Encoding gzip. It returns null on any
     * exception, including a null app when authorize is true.
     */
    public static HttpResponse executeGZippedPostRequest(String data,
                                                          String url, RalnonexApplication app, boolean authorize) {
        HttpResponse httpResponse = null;
        DefaultHttpClient httpClient =
                        new DefaultHttpClient();
        HttpPost httpost =
                        new HttpPost(url);
        try {
            JSONEntity gzippedJSON =
                            new JSONEntity(data, true);
            // An entity whose content is the gzipped json string.
            httpost.setEntity(gzippedJSON);
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Accept-Charset", "utf-8");
            httpost.setHeader("Content-type",
                              "application/json;charset=UTF-8");
            // Tells the server the body must be decompressed before it is parsed as JSON.
            httpost.setHeader("Content-Encoding", "gzip");
            if (authorize) httpost.setHeader("Authorization", "Basic token:" + app.getRalnonexToken());

            httpResponse =
            httpClient.execute(httpost);
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return httpResponse;
    }
    
    /**
     * Sends a GET with JSON accept headers and no authorization; any failure, including an
     * unparsable URL, is logged and yields null.
     */
    public static HttpResponse executeGetRequest(String url) {
        HttpResponse httpResponse = null;
        DefaultHttpClient httpclient =
                        new DefaultHttpClient();
        HttpGet httpGet =
                        new HttpGet(url);
        try {
            // new URI throws URISyntaxException for a malformed query string; it is caught below
            // and the method returns null.
            httpGet.setURI(new URI(url));
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type",
                              "application/json;charset=UTF-8");
            httpGet.setHeader("Accept-Charset", "utf-8");
            httpResponse =
            httpclient.execute(httpGet);
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return httpResponse;
    }

    /**
     * Hook for a server response which is NOT 200 OK; currently does nothing.
     * 
     * @param resonse
     */
    public static void handleServerErrorResponse(HttpResponse resonse) {
    }

    /**
     * Returns the whole entity decoded as UTF-8, or a fixed message text when the response or its
     * entity is null, so it never returns null itself. Reading consumes the entity stream, so it
     * can be called only once per response.
     */
    public static String getStringResponseData(HttpResponse responses)
    throws ParseException,
    IOException {
        return (responses == null) ? "httpResponse is null!"
                        : ((responses.getEntity() == null) ? "httpResponse entity is null"
                                        : EntityUtils.toString(responses
                                                        .getEntity(),
                                                               "UTF-8"));
    }

    /**
     * Gives the HTTP status, or 0 when the response or its status line is null, letting callers
     * compare against 200 without null checks.
     */
    public static int getResponseCode(HttpResponse response) {
        int result = 0;
        if (response != null) {
            final StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) {
                result = statusLine.getStatusCode();
            }
        }
        return result;
    }

    /**
     * Perpare data which should be sent to the AppServer and write it to a file.
     * AppServer data consists of: </br> 1)EndCall JSON
     * encoded data</br> 2)IncllData JSON enccoded list of JSON objects which
     * represent the discrete views of the sampled data during the call.
     * 
     * @param callStatistics
     * @param callLog
     * @param context
     * @param lon
     * @param lat
     * @param app
     */
    public static void writeEndcallFile(CallStatistics callStatistics,
                    CallLog callLog, Context context, Double lon, Double lat, RalnonexApplication app) {
        
            // A fresh UUID per call becomes the "cid" of both the end-call record and every
            // snapshot, which ties the two files of the pair together.
            String callUuid = ServerUpdaterUtil.generateUUID();
            Log.d(TAG, "callUuid: " + callUuid);
            final JSONObject endCallData = buildEndCallJSON(callStatistics, context, callUuid, lon, lat, app);
            final ArrayList<JSONObject> inCallJsonArray =
                            getInCallSnapshots(callUuid, callLog, context);
            // The pair is cached only when at least one snapshot exists; with none, the end-call
            // record is dropped as well.
            if (inCallJsonArray != null
                && inCallJsonArray.size() != 0) {
                StringBuffer incallJsonStringBuffer = new StringBuffer();
                int size = inCallJsonArray.size();

                for (int i = 0; i < size - 1; i++) {
                    incallJsonStringBuffer.append(inCallJsonArray.get(i).toString() + "\n");
                }
                incallJsonStringBuffer.append(inCallJsonArray.get(size - 1));
                Log.d(TAG, incallJsonStringBuffer.toString());
                // Stores the end-call JSON and the newline-joined snapshot text together so they
                // can be sent later through updateEndCall and updateInCall.
                RalnonexFileCache.addFilePair(context, endCallData.toString(),
                                            incallJsonStringBuffer.toString());
            }
            else {
                Log.e(TAG, "in call data empty");
            }
    }

    /**
     * Flattens the call statistics, device details, serving cell, neighbouring cells and an
     * optional failure line into one object. A JSONException stops filling and returns whatever
     * was added so far. Since org.json's put with a null value removes the key, null lon or lat
     * leave the location object without that field.
     */
    private static JSONObject buildEndCallJSON(CallStatistics callStatistics,
                                        Context context, String uuid, Double lon, Double lat, RalnonexApplication app) {
        // A missing user id is sent as an empty string instead of being left out.
        final String userId = app.getUserId_2() == null ? "" : app.getUserId_2();
        JSONObject endCall = new JSONObject();
        try {
            JSONObject locationSubJason = new JSONObject();
            locationSubJason.put("lon", lon);
            locationSubJason.put("lat", lat);

            endCall.put("location", locationSubJason);
            endCall.put("model", ServerUpdaterUtil.getModel());
            endCall.put("network_type", ServerUpdaterUtil.getNetworkType(context));
            
            endCall.put("imei", ServerUpdaterUtil.getUserIMEI(context));

            endCall.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            endCall.put("format_version", JSON_FORMAT_VERSION);

            // Outgoing calls are labelled "outgoing" and every other call "incoming".
            endCall.put("call_direction", callStatistics.isOutgoing ? "outgoing" : "incoming");
            endCall.put("ringing_time", callStatistics.ringDuration);
            endCall.put("talk_time", callStatistics.callDuration);

            endCall.put("total_absorbed", callStatistics.totalAbsorbedTri);
            endCall.put("total_not_absorbed",
                        callStatistics.totalNotAbsorbedTri);

            endCall.put("red_absorbed_earpiece_time",
                        callStatistics.absorbedRedEarpicePeriod);
            endCall.put("earpiece_time", callStatistics.earpiecePeriod);
            endCall.put("speaker_time", callStatistics.speakerPeriod);
            endCall.put("bluetooth_time", callStatistics.bluetoothPeriod);
            endCall.put("headset_time", callStatistics.headsetPeriod);

            endCall.put("total_suggestions",
                        callStatistics.suggestionsNumber);
            endCall.put("launched_suggestions",
                        callStatistics.suggestionsLaunched);
            endCall.put("pre_call_suggestion",
                        callStatistics.precallAlertNumber);
            endCall.put("after_feedback_time",
                        callStatistics.afterFeedbackTime);

            endCall.put("mcc", ServerUpdaterUtil.getMCC(context));
            endCall.put("mnc", ServerUpdaterUtil.getMNC(context));

            endCall.put("absorbed_red_time",
                        callStatistics.absorbedRedPeriod);
            endCall.put("absorbed_yellow_time",
                        callStatistics.absorbedYellowPeriod);
            endCall.put("absorbed_green_time",
                        callStatistics.absorbedGreenPeriod);

            endCall.put("audio_output_type",
                        callStatistics.audioRouteTypes);

            endCall.put("baseband_version", ServerUpdaterUtil.getBaseband());
            endCall.put("cid", uuid);
            endCall.put("red_time", callStatistics.redPeriod);
            endCall.put("yellow_time", callStatistics.yellowPeriod);
            endCall.put("green_time", callStatistics.greenPeriod);
            endCall.put("os_version", ServerUpdaterUtil.getOSVersion());

            endCall.put("red_absorbed_speaker_time",
                        callStatistics.absorbedRedSpeakerPeriod);
            endCall.put("red_absorbed_bluetooth_time",
                        callStatistics.absorbedRedBluetoothPeriod);
            endCall.put("red_absorbed_headset_time",
                        callStatistics.absorbedRedHeadsetPeriod);
            endCall.put("time", System.currentTimeMillis());
            endCall.put("total_feedbacks",
                        callStatistics.feedbacksNumber);
            endCall.put("call_direction",
                        (callStatistics.isOutgoing) ? "outgoing"
                                        : "incoming");

            endCall.put("device_type", "Android");
            endCall.put("user_id", userId);
                
            endCall.put("start_time", callStatistics.getStartTime());
            endCall.put("rx", callStatistics.getRx());
            endCall.put("accuracy", callStatistics.getAccuracy());

            // Cell info.
            JSONObject cellInfos = new JSONObject();
            CellLocation currentCellInfo =
                            callStatistics.getCellLocation();
            // Without a cell location the record still carries "cell_info", as an empty object.
            if (currentCellInfo != null) {
                // Any location that is not GSM is cast to CdmaCellLocation; another subclass would
                // throw ClassCastException, which the JSONException handler does not catch.
                if (currentCellInfo instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation =
                                    (GsmCellLocation) currentCellInfo;
                    cellInfos.put("cell_id", gsmCellLocation.getCid());
                    cellInfos.put("lac", gsmCellLocation.getLac());

                    // GsmCellLocation.getPsc exists only from API level 9, so older devices send
                    // an empty string.
                    if (android.os.Build.VERSION.SDK_INT > 8) {
                        cellInfos.put("psc", gsmCellLocation.getPsc());
                    }
                    else {
                        cellInfos.put("psc", "");
                    }
                }
                else {
                    CdmaCellLocation cdmaCellLocation =
                                    (CdmaCellLocation) currentCellInfo;
                    cellInfos.put("cell_id",
                                  cdmaCellLocation.getBaseStationId());
                    cellInfos.put("network_id",
                                  cdmaCellLocation.getNetworkId());
                    cellInfos.put("system_id", cdmaCellLocation.getSystemId());

                }
            }
            endCall.put("cell_info", cellInfos);
            
            // Neighbors info.
            JSONArray neighborsArray = new JSONArray();
            // Neighbours reporting cid -1, the unknown-cell value, are skipped, so the array may
            // be shorter than the list or empty.
            if(callStatistics.getNeighboringCellInfos() != null && !callStatistics.getNeighboringCellInfos().isEmpty()){
                int cpt = callStatistics.getNeighboringCellInfos().size();
                
                for (int i=0; i < cpt ; i++) {
                    NeighboringCellInfo nbInfo = (NeighboringCellInfo) callStatistics.getNeighboringCellInfos().get(i);
                                    
                    JSONObject jsonNeighboringCellInfo = new JSONObject();
                    if(nbInfo.getCid() != -1)
                    {
                        jsonNeighboringCellInfo.put("cell_id", nbInfo.getCid());
                        jsonNeighboringCellInfo.put("lac", nbInfo.getLac());
                        jsonNeighboringCellInfo.put("psc", nbInfo.getPsc());
                        // For 2G networks:
                        // RSSI = received signal strength
                        // 0: -113 dBm or less
                        // 1: -111 dBm
                        // 31: -51 dBm or greater
                        // 99: unavailable
                        
                        jsonNeighboringCellInfo.put("rx", nbInfo.getRssi() * 2 -113);
                        // The rx value put above turns the ASU reading into dBm linearly, for
                        // example 31 * 2 - 113 = -51 and 0 * 2 - 113 = -113, in line with the
                        // table.
                        neighborsArray.put(jsonNeighboringCellInfo);
                    }
                    
                }
            }
            endCall.put("neighbors_info", neighborsArray);
            
            /*
             * add error_log_line and call_off_hook (if error_log_line is not empty)
             */
            if (!TextUtils.isEmpty(callStatistics.getErrorLogLine())) {
                // Keeps the text from the marker onward, so "x LAST_CALL_FAIL_CAUSE 16" becomes
                // "LAST_CALL_FAIL_CAUSE 16". The line must contain the marker: otherwise indexOf
                // returns -1, substring throws StringIndexOutOfBoundsException, and the
                // JSONException handler does not catch it.
                String droppedReason
                    = callStatistics.getErrorLogLine().substring(callStatistics.getErrorLogLine().indexOf("LAST_CALL_FAIL_CAUSE"));
                endCall.put("error_log_line", droppedReason);
                
                // The off-hook flag is sent only together with a failure line.
                endCall.put("call_off_hook", callStatistics.wasOffHook());
            }
            
        }
        catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return endCall;
    }

    /**
     * Samples the call log from start to end time at an interval scaled to the call length and
     * turns each found snapshot into JSON. Missing samples are probed again in 2-second steps, and
     * any exception while building a snapshot ends sampling with the snapshots gathered so far.
     */
    private static ArrayList<JSONObject> getInCallSnapshots(String uuid,
                                              CallLog callLog, Context context) {
        Log.i(TAG, "getInCallSnapshots");
        Log.d(TAG, "call start : " + callLog.getCallStartTime());
        Log.d(TAG, "call end : " + callLog.getCallEndTime());
        int practicalSnapshotInterval = SNAPSHOTS_INTERVAL;
        // The long difference is narrowed to int, which holds any duration up to about 24.8 days.
        int wholeCallDuration =
                        (int) (callLog.getCallEndTime() - callLog.getCallStartTime());
        if (wholeCallDuration < MINIMAL_FULL_CALL_TIME) {
            // For example a 120000 ms call gets 120000 / 3 = 40000, giving sample times 0, 40000,
            // 80000 and 120000, at most four snapshots.
            practicalSnapshotInterval =
                            wholeCallDuration / MINIMUM_SNAPSHOT_PER_CALL;
        } else if (wholeCallDuration > MAXIMAL_FULL_CALL_TIME) {
            // For example a 1800000 ms call gets 1800000 / 15 = 120000, giving 16 sample times
            // from 0 to 1800000 inclusive.
            practicalSnapshotInterval =
                            wholeCallDuration / MAXIMUM_SNAPSHOTS;
        }

        Log.i(TAG, "practicalSnapshotInterval="
                   + practicalSnapshotInterval
                   + ", wholeCallDuration="
                   + wholeCallDuration);

        ArrayList<JSONObject> incallSnapshots =
                        new ArrayList<JSONObject>();
        long currentSnapshotTime = callLog.getCallStartTime();
        Log.i(TAG, "currentSnapshotTime="
                   + currentSnapshotTime);

        // The end time is inclusive, so a sample exactly at the end is still taken.
        while (currentSnapshotTime <= callLog.getCallEndTime()) {
            Log.i(TAG, "currentSnapshotTime="
                       + currentSnapshotTime);
            CallSnapshot snapshot =
                            callLog.getCallSnapshot(currentSnapshotTime);
            // When no snapshot exists for a time, the probe moves on 2 seconds instead of a full
            // interval, so short gaps do not skip a whole sample.
            if (snapshot == null) {
                Log.e(TAG, "snapshot is null, time="
                           + currentSnapshotTime);
                currentSnapshotTime += 2 * 1000;
                continue;
            }
            Log.i(TAG, "there is snapshot");
            try {
                JSONObject newSnashot =
                                buildJsonSnapshot(snapshot, context, uuid);
                incallSnapshots.add(newSnashot);
                // The interval is 0 when the call is under 3 ms (for example 2 / 3 = 0); stopping
                // after the first snapshot keeps the loop from repeating the same time forever.
                if (practicalSnapshotInterval <= 0) {
                    break;
                }
                currentSnapshotTime +=
                practicalSnapshotInterval;
            }
            catch (Exception e) {
                // Any exception is reported to BugSense with a fixed extra-data entry, and
                // sampling ends, returning the earlier snapshots.
                HashMap<String, String> extraData = new HashMap<String, String>();
                extraData.put("Exeption", "OutOfMemoryError");
                BugSenseHandler.sendExceptionMap(extraData, e);
                break;
            }

        }
        Log.d(TAG, "reached call end time");
        return incallSnapshots;
    }

    /**
     * Builds one in-call record from a snapshot. Radio, audio, location and cell fields come from
     * the snapshot, while device, app version, MCC/MNC and "time" are read when the record is
     * built, so "time" is the build time rather than the sample time.
     */
    private static JSONObject buildJsonSnapshot(CallSnapshot snapshot,
                                         Context context, String uuid) {
        JSONObject jsonObject = new JSONObject();
        // The application context must be a RalnonexApplication, or this cast throws.
        final String userId = ((RalnonexApplication) context.getApplicationContext()).getUserId_2();

        try {
            // format_version. JSON format for the server.
            jsonObject.put("format_version", JSON_FORMAT_VERSION);
            // Call id, generated when the call is logged.
            jsonObject.put("cid", uuid);
            // Current time in milliseconds.
            jsonObject.put("time", System.currentTimeMillis());
            // imei of the user's handset.
            jsonObject.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            // model of the user's handset.
            jsonObject.put("model", ServerUpdaterUtil.getModel());
            // device_type (e.g. Android, BB, iPhone)
            jsonObject.put("device_type", "Android");
            // OS and baseband versions of the user's handset.
            jsonObject.put("os_version", ServerUpdaterUtil.getOSVersion());
            jsonObject.put("baseband_version", ServerUpdaterUtil.getBaseband());
            // Application version.
            jsonObject.put("app_version", ServerUpdaterUtil.getAppVersion(context));
            // Network Type.
            jsonObject.put("network_type", snapshot.networkType);
            // Audio output type.
            jsonObject.put("audio_output_type",
                           snapshot.audioRoute);
            // Audio output type description.
            jsonObject.put("audio_output_description",
                           "0");
            // Band derived from the channel number.
            jsonObject.put("band",
                           Algorithm.channelBand3G(snapshot.channel));
            // Channel Number (generic term used for arfcn, EUTRA absolute radio frequency channel number, etc...)
            jsonObject.put("channel", snapshot.channel);
            // Received signal strength.
            jsonObject.put("rx", snapshot.rssi);
            // Sent as the snapshot holds it, with no conversion.
            jsonObject.put("tri", snapshot.tri);
            // Not sampled.
            jsonObject.put("eci0", "-1");
            // Proximity sensor state.
            jsonObject.put("proximity", snapshot.proximity);
            // Orientation.
            jsonObject.put("orientation", "unknown");
            // The color.
            jsonObject.put("color", snapshot.color);
            // Accuracy.
            jsonObject.put("accuracy",
                           snapshot.accuracy);
            // Moving speed.
            jsonObject.put("speed",
                           snapshot.speed);
            // Mobile country code.
            jsonObject.put("mcc", ServerUpdaterUtil.getMCC(context));
            // Mobile network code.
            jsonObject.put("mnc", ServerUpdaterUtil.getMNC(context));
            // Device volume.
            jsonObject.put("max_volume",
                           snapshot.max_volume);
            jsonObject.put("in_call_volume",
                           snapshot.volume);
            // userId
            jsonObject.put("user_id", userId == null ? "" : userId);
            // Cell info.
            JSONObject cellInfos = new JSONObject();
            if (snapshot.getCurrentCellInfo() != null) {
                if ((snapshot.getCurrentCellInfo() instanceof GsmCellLocation)) {
                    GsmCellLocation gsmCellLocation =
                                    (GsmCellLocation) snapshot
                                                    .getCurrentCellInfo();
                    cellInfos.put("cell_id",
                                  gsmCellLocation.getCid());
                    cellInfos.put("lac", gsmCellLocation.getLac());
                    // Same API-level guard as in the end-call record: getPsc exists only from API
                    // level 9.
                    cellInfos.put("psc", android.os.Build.VERSION.SDK_INT > 8 ? gsmCellLocation.getPsc() : "");
                }
                else {
                    // As in the end-call record, any location that is not GSM must be a
                    // CdmaCellLocation, or this cast throws ClassCastException, which is not
                    // caught here.
                    CdmaCellLocation cdmaCellLocation =
                                    (CdmaCellLocation) snapshot
                                                    .getCurrentCellInfo();
                    cellInfos.put("cell_id",
                                  cdmaCellLocation.getBaseStationId());
                    cellInfos.put("system_id",
                                  cdmaCellLocation.getSystemId());
                    cellInfos.put("network_id",
                                  cdmaCellLocation.getNetworkId());
                }
            }
            jsonObject.put("cell_info", cellInfos);

            // Neighbors info.
            JSONArray neighborsInfos = new JSONArray();
            if (snapshot.getNeighboringCellInfos() != null && !snapshot.getNeighboringCellInfos().isEmpty())
            {
                int cpt = snapshot.getNeighboringCellInfos().size();
                for (int i = 0; i < cpt; i++)
                {
                    NeighboringCellInfo nbInfo = (NeighboringCellInfo) snapshot.getNeighboringCellInfos().get(i);
                    // Neighbours with the unknown cid -1 are left out, so the array may be empty.
                    if (nbInfo.getCid() != -1)
                    {
                        JSONObject jsonNbInfo = new JSONObject();
                        jsonNbInfo.put("cell_id", nbInfo.getCid());
                        jsonNbInfo.put("lac", nbInfo.getLac());
                        jsonNbInfo.put("psc", nbInfo.getPsc());
                        // For 2G networks:
                        // RSSI = received signal strength
                        // 0: -113 dBm or less
                        // 1: -111 dBm
                        // 31: -51 dBm or greater
                        // 99: unavailable
                        jsonNbInfo.put("rx", nbInfo.getRssi());
                        neighborsInfos.put(jsonNbInfo);
                    }
                }
            }
            jsonObject.put("neighbors_info", neighborsInfos);

            // Coordinates come from the snapshot itself, so each record keeps the position at its
            // own sample time.
            JSONObject locationSubJsonObject = new JSONObject();
            locationSubJsonObject.put("lon",
                                      snapshot.lon);
            locationSubJsonObject.put("lat",
                                      snapshot.lat);
            jsonObject.put("location", locationSubJsonObject);
        }
        catch (JSONException e) {
            // On a JSONException the record is returned with only the fields added before the
            // failure.
            return jsonObject;
        }
        return jsonObject;
    }
}
