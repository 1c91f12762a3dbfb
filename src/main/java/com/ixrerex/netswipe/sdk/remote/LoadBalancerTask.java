/*
 * Asks a load balancer, on a background thread, for the server host that the other remote tasks
 * use, then continues the manager's pending-task chain. The GET response must start with
 * "redirect=". The rest of the response becomes the static RemoteManager.serverHost, with "-http"
 * inserted before its first dot, and ClientLoginTask and OcrScanTask splice that host into their
 * URLs.
 */
package com.ixrerex.netswipe.sdk.remote;

import android.os.AsyncTask;

import com.ixrerex.netswipe.sdk.util.crypto.StringDecryptor;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;
import com.ixrerex.netswipe.sdk.enums.RemoteCallState;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

class LoadBalancerTask extends AsyncTask<Void, Void, Boolean> {

    final RemoteManager manager;

    LoadBalancerTask(RemoteManager manager) {
        this.manager = manager;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        boolean result = false;
        try {
            // A loadBalancerUrl that was already set takes precedence; the built-in URL is used
            // only when the field is null or empty, and it is then stored in the static field.
            if (RemoteManager.loadBalancerUrl == null || RemoteManager.loadBalancerUrl.equals(""))
            RemoteManager.loadBalancerUrl = StringDecryptor.decrypt(new byte[]{}, 8881437810645211438L);
            HttpGet httpget = new HttpGet(RemoteManager.loadBalancerUrl);
            HttpResponse response = manager.httpClient.execute(httpget);
            String responseString = EntityUtils.toString(response.getEntity());
            DebugLog.logDebug("RemoteManager", "LOAD_BALANCER_CALL got response: "
                    + responseString);

            if (responseString.startsWith("redirect=")) {
                // 9 is the length of "redirect=". For example, "redirect=abc.def" yields
                // "abc.def", which the next lines turn into "abc-http.def".
                RemoteManager.serverHost = responseString.substring(9);
                // insert "-http" before the first dot of the host name
                int index = RemoteManager.serverHost.indexOf(".");
                RemoteManager.serverHost = new StringBuffer(RemoteManager.serverHost).insert(index, "-http").toString();

                manager.callState = RemoteCallState.LOAD_BALANCER_CALL_FINISHED;

                result = true;
            } else {
                throw new Exception("Could not parse loadbalancer response");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!manager.aborted) {
                if (!isCancelled()) {
                    manager.handleError(e);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // On success, the next pending task is popped and executed on the main thread, the same
        // way ClientLoginTask does it.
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
