/*
 * Background job that pushes pending profile changes to the server, but only when the network is
 * available. It checks the application's pending flags in a fixed order: name, then gender, then
 * C2DM registration id. Each flag is cleared only when its request succeeds. The combined result
 * then sets the app's upload flag, which stays true while any attempted step failed. The name and
 * gender request handles HTTP 403 in one of two ways. If the body's token is "invalid", the user
 * is logged out locally. Otherwise the new token is stored and the same post is sent once more.
 */
package com.ralnonex.lib.Server;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateServerTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = UpdateServerTask.class.getSimpleName();
    private Activity activity;
    private RalnonexApplication app;

    /**
     * Outcome of updateNameOrGender. doInBackground counts only OK as success.
     */
    public enum ServerResponse {
        OK, TOKEN_INVALID, NETWORK_ERROR, ERROR
    }

    public UpdateServerTask(Activity activity, RalnonexApplication app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // finished starts true and is ANDed with each attempted step, so it turns false if any
        // attempted step fails. A skipped step leaves it unchanged.
        boolean finished = true;

        // Without network the method returns at once and no flag, including the upload flag, is
        // touched.
        if (RalnonexUtils.isNetworkAvailable(activity)) {
            Log.d(TAG, UpdateServerTask.class.getSimpleName());

            if (app.getHasUpdateNameTask()) {
                String userName = app.getUserName();
                // A pending name task with a null or empty name stays pending and does not count
                // as a failure.
                if (userName != null && userName.length() > 0) {
                    boolean updatedName = updateNameOrGender(true) == ServerResponse.OK;
                    Log.d(TAG, "update name finished? " + updatedName);
                    finished &= updatedName;
                    if (updatedName) {
                        app.setHasUpdateNameTask(false);
                    }
                }
            }

            if (app.getHasUpdateGenderTask()) {
                boolean updatedGender = updateNameOrGender(false) == ServerResponse.OK;
                Log.d(TAG, "update gender finished? " + updatedGender);
                finished &= updatedGender;
                if (updatedGender) {
                    app.setHasUpdateGenderTask(false);
                }
            }
            if (app.getHasUpdateC2DMTask()) {
                String regid = app.getC2DMRegId();
                // An empty registration id leaves the C2DM task pending without affecting
                // finished.
                if (regid.length() > 0) {
                    boolean updatedC2DM = updateC2DM();
                    Log.d(TAG, "update c2dm finished? " + updatedC2DM);
                    if (updatedC2DM) {
                        app.setHasUpdateC2DMTask(false);
                    }
                    finished &= updatedC2DM;
                }
            }
            // For example, if the name update succeeds and the gender update fails, finished is
            // false and the upload flag is set to true.
            app.setHasUploadTask(!finished);
        }
        return null;
    }

    /**
     * Posts user_id and reg_id and treats only HTTP 200 as success. The body is read just for
     * logging. Any exception is logged and gives false.
     */
    private boolean updateC2DM() {
        boolean success = false;
        try  {
            Log.d(TAG, "updateC2DMTask");

            JSONObject postData = new JSONObject();
            postData.put("user_id", app.getUserId_2());
            postData.put("reg_id", app.getC2DMRegId());

            Log.d(TAG, "post data: " + postData.toString());

            String url = RalnonexConfig.SERVER_URL + "/c2dm_reg.php";
            HttpResponse response = AppServer.executePostRequest(postData, url, app, false);

            int responseCode = AppServer.getResponseCode(response);
            Log.d(TAG, "response: " + responseCode);

            String responseBody = AppServer.getStringResponseData(response);
            Log.d(TAG, "response body: " + responseBody);

            if (responseCode == 200) {
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG,e.getLocalizedMessage());
        }
        return success;
    }

    /**
     * Both the name and gender posts carry user_id and imei. The flag chooses both the payload
     * field and the endpoint.
     */
    private ServerResponse updateNameOrGender(boolean isUpdatingName) {

        try  {
            Log.d(TAG, "updateNameOrGenderTask " + isUpdatingName);

            JSONObject postData = new JSONObject();
            postData.put("user_id", app.getUserId_2());
            if (isUpdatingName) {
                postData.put("name", app.getUserName());
            } else {
                if (app.isGenderShe()) {
                    postData.put("gender", "she");
                } else {
                    postData.put("gender", "he");
                }
            }
            postData.put("imei", ServerUpdaterUtil.getUserIMEI( activity));
            Log.d(TAG, "post data: " + postData.toString());

            String url = RalnonexConfig.SERVER_URL + "/updategender.php";
            if (isUpdatingName) {
                url = RalnonexConfig.SERVER_URL + "/updatename.php";
            }
            HttpResponse response = AppServer.executePostRequest(postData, url, app, true);
            // The body is read before the status check because the 403 branch has to parse it.
            String responseBody = AppServer.getStringResponseData(response);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                RalnonexFlurry.logUpdateServerTaskEvent("update_user_name_gender_succeeded", null);
                return ServerResponse.OK;
            } else if (responseCode == 403) {
                // Expects a body shaped like {"data":{"token":...}}. A missing key throws into the
                // catch, which yields ERROR.
                JSONTokener tokener = new JSONTokener(responseBody);
                JSONObject dataJson = (JSONObject)tokener.nextValue();
                JSONObject tokenJson = dataJson.getJSONObject("data");
                String token = tokenJson.getString("token");

                if (token == null || token.equals("invalid")) {
                    RalnonexFlurry.logUpdateServerTaskEvent("update_user_name_gender_failed", "token_invalid");
                    Log.i(TAG, "update user name/gender token invalid");
                    //token is invalid, need to re-login
                    RalnonexLoginActivity.logoutLocally();
                    return ServerResponse.TOKEN_INVALID;
                } else {
                    //got a new token, store it and try the request again
                    RalnonexFlurry.logUpdateServerTaskEvent("update_user_name_gender_token_expired", null);
                    Log.i(TAG, "update user name/gender got new token");
                    // The new token is saved before the second post, which reuses the same
                    // postData and url. Only one retry is made, and a retry that doesn't return
                    // 200 falls through to ERROR.
                    app.saveRalnonexToken(token);
                    HttpResponse newResponse = AppServer.executePostRequest(postData, url, app, true);
                    int newResponseCode = AppServer.getResponseCode(newResponse);
                    if (newResponseCode == 200) {
                        Log.d(TAG, "update name/gender new response ok");
                        return ServerResponse.OK;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG,e.getLocalizedMessage());
        }
        // Reached for any status other than 200, for a failed retry, or after an exception.
        return ServerResponse.ERROR;
    }
}
