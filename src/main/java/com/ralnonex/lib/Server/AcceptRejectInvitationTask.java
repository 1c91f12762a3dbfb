/*
 * Sends a user's accept or reject of a pending friend or family invitation to the server, then
 * updates local data to match. onPreExecute shows a progress dialog. doInBackground checks the
 * network and posts user id, friend email and IMEI to a script named after type. On a 200 reply it
 * applies the change through processServerResponse. On a 403 it stores the token the server
 * returns and retries once, or logs out locally if that token is "invalid". onPostExecute always
 * starts a statistics download, closes the dialog and shows a toast for the result, refreshing the
 * view only on success.
 */
package com.ralnonex.lib.Server;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.UpdateServerTask.ServerResponse;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;
import com.ralnonex.lib.invite.RalnonexContact;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AcceptRejectInvitationTask extends AsyncTask <Void, Void, ServerResponse> {

    public static final int NETWORK_NOT_AVAILABLE = 0;
    public static final int TOKEN_INVALID = -1;
    public final static int RESPONSE_ERROR = 500;

    /**
     * type is both the server script name and the branch test in processServerResponse. A
     * relationship of "type_family" selects family, and any other value selects friend.
     */
    private String relationship, type, email;
    private Activity activity;
    private RalnonexApplication app;
    private final static String TAG = AcceptRejectInvitationTask.class.getSimpleName();
    /**
     * Starts true and is cleared only on the accept path, so after an OK result it decides which
     * success toast is shown.
     */
    private boolean isIgnore = true;
    private Runnable refreshViewTask;
    /**
     * Created in onPreExecute and dismissed in onPostExecute whatever the result.
     */
    RalnonexDialog dialog;

    public AcceptRejectInvitationTask(Activity activity, RalnonexApplication app,
                                      String email, String type, String relationship, Runnable updateViewTask) {
        this.activity = activity;
        this.app = app;
        this.email = email;
        this.type = type;
        this.relationship = relationship;
        this.refreshViewTask = updateViewTask;
        Log.d(TAG, email + "," + type + "," + relationship);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new RalnonexDialog(activity);
        dialog.setContentView(R.layout.progress_bar_layout);
        dialog.show();
    }

    /**
     * Runs on the background thread after a 200 reply. Any type other than "accept" counts as a
     * reject and only removes the pending request locally. On accept it reads name and the talk
     * and red times from the reply's data object. It then builds a contact of type 2 (family) or 1
     * (friend) with state 3, removes the pending request and adds the contact.
     */
    private void processServerResponse(HttpResponse response) throws Exception {
        if(type.equals("accept")){ //local update for accept
            isIgnore = false;
            String data_string = AppServer.getStringResponseData(response);
            Log.d(TAG, "response body: " + data_string);
            JSONTokener tokener = new JSONTokener(data_string);
            JSONObject resObj = (JSONObject) tokener.nextValue();
            JSONObject payloadObj= resObj.getJSONObject("data");
            
            RalnonexContact con = new RalnonexContact();
            con.contactName = payloadObj.getString("name");
            con.addEmail(email);
            if (relationship.equals("type_family")) {
                Log.d(TAG, "add to family" + con.contactName);
                con.contactType = 2; // family
                app.deleteFamilyRequest(email);
            } else {
                Log.d(TAG, "add to friend" + con.contactName);
                con.contactType = 1; // friend
                app.deleteFriendRequest(email);
            }
            con.contactState = 3; // subscribed
            con.contactTalkTime = payloadObj.getInt("total_talk_time");
            // Guards the division: when talk time is 0 or less, exposure is not set. For example,
            // a red time of 30 and a talk time of 120 give 30f/120 = 0.25.
            if(con.contactTalkTime > 0) {
                con.contactExposure = ((float)payloadObj.getInt("total_red_time")) / con.contactTalkTime;
            }
            app.addRalnonexContact(con);
        }else{ //local update for reject
            if (relationship.equals("type_family")) {
                app.deleteFamilyRequest(email);
            } else {
                app.deleteFriendRequest(email);
            }
        }
    }

    @Override
    protected ServerResponse doInBackground(Void... params) {

        // Checked before any request, so an offline run returns NETWORK_ERROR without touching
        // local data.
        if(!RalnonexUtils.isNetworkAvailable(activity)) {
            Log.d(TAG, "Network not available for Accept/Reject");
            return ServerResponse.NETWORK_ERROR;
        }

        try{
            JSONObject jObj = new JSONObject();
            jObj.put("user_id", app.getUserId_2());
            jObj.put("friend",email);
            jObj.put("imei", ServerUpdaterUtil.getUserIMEI(activity));
            // For example, type "accept" posts to SERVER_URL + "/accept.php".
            String url = RalnonexConfig.SERVER_URL + "/" + type + ".php";
            HttpResponse response = AppServer.executePostRequest(jObj, url, app, true);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success, and any code other than 200 or 403 falls through to
            // ERROR.
            if(statusCode == 200){
                processServerResponse(response);
                return ServerResponse.OK;
            }else if(statusCode == 403){
                //token expired
                String data_string = AppServer.getStringResponseData(response);
                Log.d(TAG, "response body: " + data_string);
                JSONTokener tokener = new JSONTokener(data_string);
                JSONObject resObj = (JSONObject) tokener.nextValue();
                JSONObject payloadObj= resObj.getJSONObject("data");
                String ralnonexToken = payloadObj.getString("token");
                 // A token of "invalid" means the session can't be renewed, so the user is logged
                 // out locally and no retry happens.
                 if (ralnonexToken == null || ralnonexToken.equals("invalid") ){
                         RalnonexLoginActivity.logoutLocally();
                         return ServerResponse.TOKEN_INVALID;
                 }
                RalnonexFlurry.logAcceptRejectTaskEvent(type+ "_contact_token_expired", null);
                // The token is stored on app before the retry, which passes the same app and the
                // same JSON body.
                app.saveRalnonexToken(ralnonexToken);
                // retry once more with the new credentials
                HttpResponse response2 = AppServer.executePostRequest(jObj, url, app, true);
                int statusCode2 = response2.getStatusLine().getStatusCode();
                // Only one retry is made, so a second reply other than 200 ends as ERROR.
                if(statusCode2 == 200){
                    processServerResponse(response2);
                    return ServerResponse.OK;
                }
            }
        }catch (Exception e){
            // Any exception, whether from the request or from JSON parsing, is logged and mapped
            // to ERROR. Local deletions already made before the exception are not undone.
            Log.e(TAG, "exception msg: "+e.getLocalizedMessage());
            
        }
        return ServerResponse.ERROR;
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        
        // run a sync of contacts on invitation acceptance
        // or reject
        DownloadStatisticsTask t = new DownloadStatisticsTask(activity, app, refreshViewTask);
        // Started before the result is checked, so a contact sync runs on every outcome, including
        // network and token failures.
        t.execute();
        
        super.onPostExecute(result);
        dialog.dismiss();

        if(result == ServerResponse.NETWORK_ERROR){
            RalnonexFlurry.logAcceptRejectTaskEvent(type+"_contact_failed", "network_error");
            Toast.makeText(activity, activity.getString(R.string.toast_network_error_msg), Toast.LENGTH_SHORT).show();
        }else if(result == ServerResponse.TOKEN_INVALID){
            RalnonexFlurry.logAcceptRejectTaskEvent(type+"_contact_failed", "token_valid");
            Toast.makeText(activity, activity.getString(R.string.session_invalid), Toast.LENGTH_LONG).show();
        }else if(result == ServerResponse.ERROR){    
            RalnonexFlurry.logAcceptRejectTaskEvent(type+"_contact_failed", "unknown");
            Toast.makeText(activity, activity.getString(R.string.setting_change_subscribe_fail_toast) , Toast.LENGTH_LONG).show();
        }else{
            if(isIgnore){
                RalnonexFlurry.logAcceptRejectTaskEvent(type+"_contact_succeeded", null);
                Toast.makeText(app, activity.getString(R.string.toast_request_ignored), Toast.LENGTH_LONG).show();
            }else{
                RalnonexFlurry.logAcceptRejectTaskEvent(type+"_contact_succeeded", null);
                Toast.makeText(app, activity.getString(R.string.toast_request_accepted), Toast.LENGTH_LONG).show();
            }
            // The refresh is posted to the UI thread only on OK. The statistics task started above
            // also receives refreshViewTask.
            activity.runOnUiThread(refreshViewTask);
        }
    }

}
