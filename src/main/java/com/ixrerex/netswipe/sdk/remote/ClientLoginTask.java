/*
 * Runs the login step of the RemoteManager task chain on a background thread. It posts the
 * merchant token and secret as a UTF-8 form to a URL built around RemoteManager.serverHost, which
 * LoadBalancerTask fills in. It then checks the JSON status and, on success, starts the next task
 * from the manager's pending queue. Failures go to manager.handleError unless the manager was
 * aborted or this task was cancelled.
 */
package com.ixrerex.netswipe.sdk.remote;

import android.os.AsyncTask;

import com.ixrerex.netswipe.sdk.util.crypto.StringDecryptor;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;
import com.ixrerex.netswipe.sdk.enums.RemoteCallState;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class ClientLoginTask extends AsyncTask<Void, Void, Boolean> {

    final RemoteManager manager;

    ClientLoginTask(RemoteManager manager) {
        this.manager = manager;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // callState is set from the worker thread before any network work, so it shows the pending
        // state even when the call then fails.
        manager.callState = RemoteCallState.CLIENT_LOGIN_CALL_PENDING;

        boolean result = false;
        try {
            final String urlString = StringDecryptor.decrypt(new byte[]{}, -2501886002573854064L) + RemoteManager.serverHost + StringDecryptor.decrypt(new byte[]{}, -6928093625250480096L);

            HttpPost httppost = new HttpPost(urlString);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("merchantApiToken", manager.merchantApiToken));
            params.add(new BasicNameValuePair("merchantApiSecret", manager.merchantApiSecret));

            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = manager.httpClient.execute(httppost);

            String responseString = EntityUtils.toString(response.getEntity());
            JSONObject json = new JSONObject(responseString);
            String statusString = json.getString("status");
            DebugLog.logDebug("RemoteManager", "CLIENT_LOGIN_CALL got response: " + statusString);

            // Only this one status value counts as success. Any other value makes the code read
            // errorMsg and throw it; if errorMsg is missing, getString throws JSONException, which
            // reaches the same handler.
            if (statusString.equals("")) {

                // everything is fine
                manager.callState = RemoteCallState.CLIENT_LOGIN_CALL_FINISHED;

                result = true;
            } else {
                String errorMsg = json.getString("errorMsg");
                throw new Exception(errorMsg);
            }

        } catch (Exception e) {
            // An error that arrives after an abort or cancel is dropped, so an abandoned login
            // does not report it.
            if (!manager.aborted && !isCancelled()) {
                manager.handleError(e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // This runs on the main thread, where AsyncTask.execute must be called. Clearing aborted
        // before popping lets the next task report its own errors.
        if (result != null && result) {

            // if we had pending tasks, fire them off
            if (!manager.pendingTasks.isEmpty()) {
                manager.aborted = false;
                manager.currentTask = manager.pendingTasks.pop();
                manager.currentTask.execute();
            }
        }
    }
}
