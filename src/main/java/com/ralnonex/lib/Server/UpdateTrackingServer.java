/*
 * Background job that reports the device to a tracking URL. It first asks the server's ip2c
 * endpoint for the IP address it sees. It then fills the config_tracking_url string resource with
 * that IP and the device id given to the constructor, and issues a GET. The outcome is stored
 * through setURLUpdatedForCampaign. The value is false after HTTP 200, and true after any other
 * status or a protocol or I/O error.
 */
package com.ralnonex.lib.Server;

import android.os.AsyncTask;
import android.util.Log;

import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.RalnonexConfig;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateTrackingServer extends AsyncTask<Void, Void, Void>
{
    private RalnonexApplication ralnonexApplication;
    private String deviceID = "";
    /**
     * Set from getIpAddress on each doInBackground run, and "" until then.
     */
    private String ipAddress = "";

    public UpdateTrackingServer(RalnonexApplication ralnonexApp,
                                String deviceID)
    {
        this.deviceID = deviceID;
        ralnonexApplication = ralnonexApp;
        Log.i("UpdateTrackingServer", "Logged");
    }

    @Override
    protected Void doInBackground(Void ... params) {
        Log.d("UpdateTrackingServer", "doInBackground");
        // If the lookup failed this is "", and the tracking URL is still built and requested with
        // an empty IP.
        ipAddress = getIpAddress();
        String urlStr =  ralnonexApplication.getString(R.string.config_tracking_url, ipAddress, deviceID);
        Log.d("UpdateTrackingServer","Logged URL = " + urlStr);
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(new HttpGet(urlStr));
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == 200){
                Log.i("UpdateTrackingServer", "Successfully updated");
                // HTTP 200 stores false; every failure path below stores true.
                ralnonexApplication.setURLUpdatedForCampaign(false);
            }
            else{
                ralnonexApplication.setURLUpdatedForCampaign(true);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            ralnonexApplication.setURLUpdatedForCampaign(true);
        } catch (IOException e) {
            e.printStackTrace();
            ralnonexApplication.setURLUpdatedForCampaign(true);
        } finally {
            // Each run creates its own client, so its connection manager is shut down here whether
            // the request succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    protected Void onPostExecute(String result) {

        return null;
    }

    /**
     * Returns a new random UUID on every call and never reads the deviceID field.
     */
    protected  String getDeviceID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Makes a blocking HTTP call, so it must run off the main thread, as it does inside
     * doInBackground. It expects a JSON body with an "ip" field. A null response or any failure in
     * the request, parsing or field lookup returns "".
     */
    public  String getIpAddress() {
        String ip = "";
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(RalnonexConfig.SERVER_URL + "/ip2c.php?format=JSON");
            HttpResponse response = httpclient.execute(httpget);
            JSONObject json;
            if (response != null){
                HttpEntity entity = response.getEntity();
                int len = (int)entity.getContentLength();
                String str = EntityUtils.toString(entity);
                json = new JSONObject(str);
                ip = json.getString("ip");
            }
        } catch (Exception e) {
            Log.i("UpdateTrackingServer", "Error in Getting Ip Address");
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return ip;
    }
}
